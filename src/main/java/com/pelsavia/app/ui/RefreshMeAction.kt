/*
 * Wraps one view-model refresh call so it can be passed on and run later.
 */
package com.pelsavia.app.ui

/** Re-fetches the signed-in user's data through the view model. */
class RefreshMeAction(private val vm: AppViewModel) {
    fun run() {
        vm.refreshMe()
    }
}
