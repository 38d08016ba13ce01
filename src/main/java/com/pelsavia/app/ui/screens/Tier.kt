/*
 * Holds one tier's display name, price text and feature list.
 */
package com.pelsavia.app.ui.screens

private data class Tier(val name: String, val price: String, val features: List<String>)
