/*
 * Mirror of movePhotoUp, shifting a photo later instead.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.runtime.MutableState

import com.pelsavia.app.data.friendlyMessage
import com.pelsavia.app.data.Photo
import com.pelsavia.app.ui.AppViewModel

/**
 * On failure, error gets a friendly message; success leaves it untouched.
 */
internal suspend fun movePhotoDown(model: AppViewModel, photo: Photo, error: MutableState<String?>) {
    model.movePhoto(photo.id, false).onFailure { error.value = it.friendlyMessage() }
}
