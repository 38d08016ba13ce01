/*
 * Sign-in status; AuthCollector only ever moves SignedIn to SignedOut.
 */
package com.pelsavia.app.ui

sealed interface AuthState {
    data object Booting : AuthState
    data object SignedIn : AuthState
    data object SignedOut : AuthState
}
