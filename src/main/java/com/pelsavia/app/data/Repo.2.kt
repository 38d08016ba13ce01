/*
 * Forwards the profile patch and the photo requests to ApiClient. Each call runs inside the shared
 * guarded helper, so it hands back a Result instead of the raw response.
 */
package com.pelsavia.app.data

// This file shows part 2 of 10 of the Repo class. This part holds the suspending
// calls that patch the profile, load photos, upload and delete a photo, reorder
// photos and fetch photo order tips. Each call runs through the shared guard.
// Members used here but declared in other parts:
//   private suspend fun <T> guarded(function: suspend () -> T): Result<T>
/**
 * Единая точка входа к API. Каждый метод возвращает [Result], чтобы UI мог показать
 * ошибку, не упав.
 */
class Repo(private val api: ApiClient) {

    /**
     * The patch reaches the API unchanged, and the server's profile comes back inside the Result.
     */
    suspend fun patchMe(patch: ProfilePatch): Result<ProfileResponse> =
        guarded { api.patchMe(patch) }

    // --- Фото ---

    suspend fun photos(): Result<PhotosResponse> = guarded { api.photos() }

    /**
     * The bytes, file name and MIME type pass to the API as given, with no checks here.
     */
    suspend fun uploadPhoto(bytes: ByteArray, fileName: String, mime: String): Result<PhotoResponse> =
        guarded { api.uploadPhoto(bytes, fileName, mime) }

    /**
     * The API's return value is dropped. The trailing Unit makes the lambda's type Unit, so a
     * success carries no data.
     */
    suspend fun deletePhoto(id: String): Result<Unit> =
        guarded { api.deletePhoto(id); Unit }

    /** Сохраняет новый порядок фото на сервере. */
    suspend fun reorderPhotos(ids: List<String>): Result<PhotoOrderResponse> =
        guarded { api.reorderPhotos(ids) }

    /**
     * Takes no arguments and returns the API's tips as they arrive.
     */
    suspend fun photoOrderTips(): Result<PhotoOrderSuggestResponse> =
        guarded { api.photoOrderTips() }

}
