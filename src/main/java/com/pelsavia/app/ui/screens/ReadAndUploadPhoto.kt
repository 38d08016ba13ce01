/*
 * Reads a picked content URI fully into memory and uploads it, keeping the uploading and error
 * states in step throughout.
 */
package com.pelsavia.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.pelsavia.app.data.friendlyMessage
import com.pelsavia.app.ui.AppViewModel

/** Reads the picked file and uploads it. */
internal suspend fun readAndUploadPhoto(context: Context, uri: Uri, model: AppViewModel,
                               uploading: MutableState<Boolean>, error: MutableState<String?>) {
    uploading.value = true
    error.value = null
    // Any exception or a null stream becomes null and takes the early exit.
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    if (bytes == null) {
        error.value = "That photo couldn't be read from your device."
        // Must reset here, since returning skips the final reset.
        uploading.value = false
        return
    }
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    // For "image/png" this gives "png"; a type without a slash falls back to "jpg".
    val ext = mime.substringAfterLast('/', "jpg")
    model.uploadPhoto(bytes, "photo-${System.currentTimeMillis()}.$ext", mime)
        .onFailure { error.value = it.friendlyMessage() }
    uploading.value = false
}
