/*
 * Sets up the app-wide session store, media configuration and repository once at process start,
 * and supplies Coil's singleton image loader. The repository's API client pulls the current
 * session token through a lambda, so the two share session state.
 */
package com.pelsavia.app

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.pelsavia.app.data.ApiClient
import com.pelsavia.app.data.Endpoints
import com.pelsavia.app.data.Media
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.SessionStore

class PelsaViaApp : Application(), SingletonImageLoader.Factory {
    /**
     * Assigned only in onCreate through the private setter, so reading it before onCreate throws.
     */
    lateinit var session: SessionStore
        private set
    lateinit var repo: Repo
        private set

    override fun onCreate() {
        super.onCreate()
        // Session must exist before the repo below, whose client and constructor both depend on
        // it.
        session = SessionStore(this)
        Media.configureFromApiBase(Endpoints.apiBase)
        repo = Repo(
            ApiClient(Endpoints.apiBase) { session.token.value },
            session,
        )
    }

    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory()) }
            .build()
}
