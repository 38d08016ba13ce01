/*
 * Names the two states, login and register, that an authentication screen can be in.
 */
package com.pelsavia.app.ui.screens

internal enum class AuthMode { Login, Register }
