package com.pelsavia.app.data

import com.pelsavia.app.BuildConfig

/**
 * Where the app's server lives. BuildConfig names the PelsaVia site; the system property
 * `pelsavia.server` (an origin such as http://127.0.0.1:8080) points both the API and the update
 * descriptor at another server instead, as runs and tests do with the stand-in in stubs/.
 */
object Endpoints {
    private val server: String? get() = System.getProperty("pelsavia.server")?.trimEnd('/')
    val apiBase: String get() = server?.let { "$it/api/" } ?: BuildConfig.API_BASE_URL
    val updateUrl: String get() = server?.let { "$it/app-version.json" } ?: BuildConfig.UPDATE_URL
}
