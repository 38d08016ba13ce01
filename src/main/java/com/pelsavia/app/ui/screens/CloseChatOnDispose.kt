/*
 * Closes the open chat on the view model when the disposable effect holding this result leaves
 * composition.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pelsavia.app.ui.AppViewModel

internal class CloseChatOnDispose(private val vm: AppViewModel) : DisposableEffectResult {
    override fun dispose() = vm.closeChat()
}
