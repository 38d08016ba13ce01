package com.pelsavia.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Keeps the bearer session token in the app's SharedPreferences and publishes it as a flow. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val _token = MutableStateFlow(prefs.getString(KEY, null))
    val token: StateFlow<String?> = _token.asStateFlow()

    fun save(token: String) {
        prefs.edit().putString(KEY, token).apply()
        _token.value = token
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
        _token.value = null
    }

    private companion object {
        const val KEY = "token"
    }
}
