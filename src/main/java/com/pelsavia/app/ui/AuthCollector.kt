/*
 * Signs the model out when the collected flow emits null while signed in; anything else changes
 * nothing.
 */
package com.pelsavia.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class AuthCollector(
    private val model: AppViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value == null && model._auth.value is AuthState.SignedIn) {
            model._auth.value = AuthState.SignedOut
        }
    }
}
