/*
 * Generic load state for a list; covariance lets the Feed<Nothing> cases stand for any Feed<T>.
 */
package com.pelsavia.app.ui

sealed interface Feed<out T> {
    data object Loading : Feed<Nothing>
    data object Empty : Feed<Nothing>
    data class Failed(val message: String) : Feed<Nothing>
    data class Loaded<T>(val items: List<T>) : Feed<T>
}
