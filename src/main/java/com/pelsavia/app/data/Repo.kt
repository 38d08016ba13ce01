/*
 * Auth calls return a Result instead of throwing, and their outcomes drive the session store:
 * login and register save the returned token, while logout and any 401 clear it.
 */
package com.pelsavia.app.data

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

// Repository over the API client. Failures from its calls go through a shared guard
// that clears the session on HTTP 401.
class Repo(private val api: ApiClient, private val session: SessionStore) {

    private val pretty = Json { prettyPrint = true; prettyPrintIndent = "  " }

    // --- helpers ---------------------------------------------------------

    private suspend fun <T> guarded(block: suspend () -> T): Result<T> =
        try { Result.success(block()) }
        catch (e: ApiException) { if (e.status == 401) session.clear(); Result.failure(e) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.failure(e) }

    // --- auth ------------------------------------------------------------

    suspend fun health() = guarded { api.health() }

    suspend fun login(email: String, password: String): Result<LoginResponse> = guarded {
        val resp = api.login(email.trim(), password)
        // A blank token becomes a failure before anything is saved. Its status is 500, not 401, so
        // the guard leaves any existing session in place.
        if (resp.token.isBlank()) throw ApiException(500, "bad_response", "The server sent an unexpected response.")
        session.save(resp.token)
        resp
    }

    suspend fun register(req: RegisterRequest): Result<LoginResponse> = guarded {
        // Only the email is trimmed; copy keeps every other field of req as given, including the
        // password.
        val resp = api.register(req.copy(email = req.email.trim()))
        if (resp.token.isBlank()) throw ApiException(500, "bad_response", "The server sent an unexpected response.")
        session.save(resp.token)
        resp
    }

    // A failed server-side logout is ignored; the local session is always cleared.
    suspend fun logout() { runCatching { api.logout() }; session.clear() }
    /**
     * If the stored token is rejected with a 401, the guard clears the session.
     */
    suspend fun me() = guarded { api.me() }

    /*
     * Forwards the profile patch and the photo requests to ApiClient. Each call runs inside the shared
     * guarded helper, so it hands back a Result instead of the raw response.
     */
    /**
     * The patch reaches the API unchanged, and the server's profile comes back inside the Result.
     */
    suspend fun patchMe(patch: ProfilePatch): Result<ProfileResponse> =
        guarded { api.patchMe(patch) }

    // --- Photos ---

    suspend fun photos(): Result<PhotosResponse> = guarded { api.photos() }

    /**
     * The bytes, file name and MIME type pass to the API as given, with no checks here.
     */
    suspend fun uploadPhoto(bytes: ByteArray, fileName: String, mime: String): Result<PhotoResponse> =
        guarded { api.uploadPhoto(bytes, fileName, mime) }

    suspend fun deletePhoto(id: String): Result<Unit> =
        guarded { api.deletePhoto(id) }

    /** Saves the new photo order on the server. */
    suspend fun reorderPhotos(ids: List<String>): Result<PhotoOrderResponse> =
        guarded { api.reorderPhotos(ids) }

    /**
     * Takes no arguments and returns the API's tips as they arrive.
     */
    suspend fun photoOrderTips(): Result<PhotoOrderSuggestResponse> =
        guarded { api.photoOrderTips() }

    /*
     * Repo gives callers one suspend method per ApiClient endpoint, passing arguments straight through
     * and running each call inside guarded, so all requests share that one wrapper.
     */
    // ----- bio & suggestions
    suspend fun bioSuggestions(req: BioRequest) = guarded { api.bioSuggestions(req) }

    // ----- preferences
    suspend fun putPreferences(prefs: Preferences) = guarded { api.putPreferences(prefs) }

    // ----- discovery & swipes
    suspend fun discover(limit: Int = 20) = guarded { api.discover(limit) }
    /**
     * The action string is forwarded unchecked, so any value reaches the API.
     */
    suspend fun swipe(targetId: String, action: String) = guarded { api.swipe(targetId, action) }
    /**
     * Takes no target or action.
     */
    suspend fun swipeUndo() = guarded { api.swipeUndo() }
    suspend fun likes() = guarded { api.likes() }

    /*
     * Turns each API client call into a suspend function that returns a Result from guarded rather
     * than the raw response, and keeps no state besides the client.
     */
    suspend fun search(query: String): Result<SearchResponse> = guarded { api.search(query) }
    suspend fun matches(): Result<MatchesResponse> = guarded { api.matches() }
    /**
     * Omitting before sends null to api.messages, the same as passing null explicitly.
     */
    suspend fun messages(matchId: String, before: String? = null): Result<MessagesResponse> =
        guarded { api.messages(matchId, before) }
    suspend fun sendMessage(matchId: String, content: String): Result<MessageResponse> =
        guarded { api.sendMessage(matchId, content) }
    /**
     * The Result<Unit> carries no payload, so callers learn only whether the call succeeded.
     */
    suspend fun markRead(matchId: String): Result<Unit> = guarded { api.markRead(matchId) }
    suspend fun reactToMessage(matchId: String, messageId: String, emoji: String): Result<MessageReactResponse> =
        guarded { api.reactToMessage(matchId, messageId, emoji) }

    /*
     * Exposes ApiClient's moderation and account calls as suspend functions, each a pass-through
     * adding nothing beyond guarded.
     */
    /**
     * details defaults to null, so a report can carry only a reason.
     */
    suspend fun report(userId: String, reason: String, details: String? = null): Result<Unit> =
        guarded { api.report(userId, reason, details) }
    suspend fun block(userId: String): Result<Unit> = guarded { api.block(userId) }
    suspend fun unmatch(matchId: String): Result<Unit> = guarded { api.unmatch(matchId) }
    suspend fun reportReasons(): Result<ReportReasonsResponse> = guarded { api.reportReasons() }

    /**
     * Arguments reach api.changePassword in the same order: current first, then new.
     */
    suspend fun changePassword(current: String, new: String): Result<OkResponse> =
        guarded { api.changePassword(current, new) }
    suspend fun changeEmail(email: String, password: String): Result<EmailChangeResponse> =
        guarded { api.changeEmail(email, password) }

    /*
     * Exposes account deletion, payment, feed and post operations as suspend functions, each
     * forwarding its arguments to the matching ApiClient call inside guarded, so callers get a Result
     * instead of the raw response.
     */
    // Account deletion, confirmed with the password.
    suspend fun deleteAccount(password: String): Result<DeletedResponse> =
        guarded { api.deleteAccount(password) }

    // Payments: plans and boost.
    suspend fun plans(): Result<PlansResponse> = guarded { api.plans() }
    suspend fun boost(): Result<BoostResponse> = guarded { api.boost() }

    // Feed and posts.
    suspend fun feed(limit: Int = 30): Result<FeedResponse> = guarded { api.feed(limit) }
    /**
     * The image bytes and mime type go to api.createPost unchanged, alongside the post text.
     */
    suspend fun createPost(content: String, image: ByteArray?, mime: String): Result<PostResponse> =
        guarded { api.createPost(content, image, mime) }
    suspend fun deletePost(postId: String): Result<Unit> = guarded { api.deletePost(postId) }

    /*
     * Thin pass-through layer in which every method hands its arguments unchanged to the matching
     * ApiClient call and keeps no state, so the calls can be made in any order.
     */
    /**
     * Only postId is sent, and nothing here tracks the like state.
     */
    suspend fun togglePostLike(postId: String): Result<PostLikeResponse> =
        guarded { api.togglePostLike(postId) }

    /**
     * The emoji is passed along exactly as given, with no checks.
     */
    suspend fun reactToPost(postId: String, emoji: String): Result<PostReactionResponse> =
        guarded { api.reactToPost(postId, emoji) }

    suspend fun postComments(postId: String): Result<PostCommentsResponse> =
        guarded { api.postComments(postId) }

    /**
     * The content is not trimmed or checked here before it is sent.
     */
    suspend fun addComment(postId: String, content: String): Result<CommentResponse> =
        guarded { api.addComment(postId, content) }

    suspend fun verification(): Result<VerificationResponse> =
        guarded { api.verification() }

    /*
     * Forwards verification, event, RSVP, event-submission and credit requests to one shared
     * ApiClient, running each suspend call through guarded so callers receive a Result instead of the
     * raw response.
     */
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

    /*
     * Wraps each API client call in a suspend function that returns a Result instead of the bare
     * response, so callers must run it in a coroutine and unwrap the Result. Arguments pass through
     * unchanged, with one client call per method.
     */
    suspend fun spendCredits(item: String): Result<SpendResponse> =
        guarded { api.spendCredits(item) }

    suspend fun supportTickets(): Result<SupportTicketsResponse> =
        guarded { api.supportTickets() }

    suspend fun createTicket(req: TicketCreateRequest): Result<TicketCreatedResponse> =
        guarded { api.createTicket(req) }

    /**
     * Blank or unknown ticket IDs are not checked here and go straight to the client.
     */
    suspend fun replyTicket(ticketId: String, message: String): Result<TicketReplyResponse> =
        guarded { api.replyTicket(ticketId, message) }

    suspend fun icebreakers(userId: String): Result<IcebreakersResponse> =
        guarded { api.icebreakers(userId) }

    /**
     * The whole list goes in one call, and an empty list is forwarded as is.
     */
    suspend fun compatibility(userIds: List<String>): Result<CompatibilityResponse> =
        guarded { api.compatibility(userIds) }

    /*
     * Repo forwards each ApiClient call through guarded so callers get a Result rather than the bare
     * response, and it can reformat JSON text with prettyJson.
     */
    suspend fun passes() = guarded { api.passes() }
    suspend fun tip(userId: String, amount: Int) = guarded { api.tip(userId, amount) }
    suspend fun earnings() = guarded { api.earnings() }
    // Credits, method and destination are passed to the API unchanged, and nothing here checks them.
    suspend fun requestPayout(credits: Int, method: String, destination: String) =
        guarded { api.requestPayout(credits, method, destination) }
    suspend fun appUpdate(url: String) = guarded { api.appUpdate(url) }
    // The type is Result<String> because diagnosticsRaw yields plain text, which can then be handed
    // to prettyJson.
    suspend fun diagnostics(): Result<String> = guarded { api.diagnosticsRaw() }

    // Re-render JSON text with the pretty format. If it isn't valid JSON, pass it
    // through untouched.
    fun prettyJson(text: String): String = try {
        pretty.encodeToString(JsonElement.serializer(), pretty.parseToJsonElement(text))
    } catch (_: Throwable) { text }
}
