/*
 * Forwards verification, event, RSVP, event-submission and credit requests to one shared
 * ApiClient, running each suspend call through guarded so callers receive a Result instead of the
 * raw response.
 */
package com.pelsavia.app.data

class Repo {
    private val api: ApiClient

    suspend fun submitVerification(
        phrase: String, bytes: ByteArray, fileName: String, mime: String
    ): Result<VerificationResponse> = guarded {
        // The photo bytes, file name and MIME type are passed through unchanged.
        api.submitVerification(phrase, bytes, fileName, mime)
    }

    suspend fun events(mode: String, city: String?): Result<EventsResponse> = guarded {
        api.events(mode, city)
    }

    suspend fun rsvpEvent(eventId: String, going: Boolean): Result<RsvpResponse> = guarded {
        api.rsvpEvent(eventId, going)
    }

    suspend fun submitEvent(req: EventSubmitRequest): Result<EventSubmitResponse> = guarded {
        api.submitEvent(req)
    }

    suspend fun credits(): Result<CreditsResponse> = guarded { api.credits() }
}
