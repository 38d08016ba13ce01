/*
 * Holds fixed text lambdas for an update prompt and a retry label, each created once and shared by
 * every use.
 */
package com.pelsavia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainScreen {
    val updateNowLabel: @Composable RowScope.() -> Unit = {
        Text("Get the new version")
    }

    val laterLabel: @Composable RowScope.() -> Unit = {
        Text("Later")
    }

    /**
     * Has no RowScope receiver, unlike the others, so it fits slots that are not rows.
     */
    val updateReadyText: @Composable () -> Unit = {
        Text("A newer version is ready")
    }

    val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
}
