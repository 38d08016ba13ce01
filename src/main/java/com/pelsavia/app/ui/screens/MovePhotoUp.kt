/*
 * Shifts a photo earlier and reports any failure through a Compose error state.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelsavia.app.data.friendlyMessage
import com.pelsavia.app.data.Photo
import com.pelsavia.app.ui.AppViewModel

/** Moves a photo one place earlier. */
internal suspend fun movePhotoUp(model: AppViewModel, photo: Photo, error: MutableState<String?>) {
    // true is the flag movePhotoDown sets to false.
    model.movePhoto(photo.id, true).onFailure { error.value = it.friendlyMessage() }
}
