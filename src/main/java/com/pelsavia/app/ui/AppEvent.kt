package com.pelsavia.app.ui

/** One-off notices from the view model, shown once by EventCollector. */
sealed interface AppEvent {
    data class Matched(val name: String) : AppEvent
    data class Notice(val text: String) : AppEvent
}
