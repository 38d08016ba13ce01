/*
 * Hands photo deletion to the view model, passing only the photo's id.
 */
package com.pelsavia.app.ui.screens

import com.pelsavia.app.data.Photo
import com.pelsavia.app.ui.AppViewModel

/** Removes one photo. */
internal suspend fun deletePhoto(model: AppViewModel, photo: Photo) {
    model.deletePhoto(photo.id)
}
