/*
 * Wraps the server's REST endpoints as suspend functions that serialize a request model, call one
 * shared HTTP helper on the IO dispatcher, and decode the reply into a response model. All calls
 * except appUpdate go through request, which joins baseUrl and path, picks the verb, adds headers
 * and the bearer token, and throws ApiException for any non-2xx status. The message comes from the
 * reply's error object or from a per-status default. Reply bodies pass through jsonBody, which
 * keeps only the span between the outermost braces before parsing. Sign-in replies are read field
 * by field rather than through a serializer, and appUpdate uses a derived client with shorter
 * timeouts and no auth header.
 */
package com.pelsavia.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * REST client for the PelsaVia API. Attaches the bearer session token when one is available
 * and turns error replies into [ApiException] with friendly messages.
 */
class ApiClient(private val baseUrl: String, private val tokenProvider: () -> String?) {

    /**
     * ignoreUnknownKeys skips reply fields the models lack, and coerceInputValues lets a null or
     * unknown enum value fall back to the property default. encodeDefaults=false and
     * explicitNulls=false drop default-valued and null properties from request bodies, so an
     * optional null argument is omitted rather than sent as null. The instance is public, so
     * callers decode with the same settings.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = false
        explicitNulls = false
    }

    /**
     * One client serves every call except appUpdate. That method derives its client with
     * newBuilder, which shares this client's connection pool and dispatcher.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    private fun url(path: String, query: List<Pair<String, String>>): HttpUrl {
        val builder = (baseUrl.trimEnd('/') + "/" + path.trimStart('/'))
            .toHttpUrl().newBuilder()
        query.forEach { builder.addQueryParameter(it.first, it.second) }
        return builder.build()
    }

    /**
     * rawBody takes priority over body, and body is sent as UTF-8 JSON. The result is the response
     * text on a 2xx status. Any other status throws ApiException after the response has been
     * closed.
     */
    private suspend fun request(
        method: String,
        path: String,
        body: String? = null,
        rawBody: RequestBody? = null,
        query: List<Pair<String, String>> = emptyList(),
        auth: Boolean = true,
    ): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url(path, query))
        // OkHttp rejects POST, PUT and PATCH without a body, so EMPTY_BODY stands in when neither
        // body was given. GET and DELETE ignore any body passed. Any other verb receives rb as is,
        // which may be null.
        val rb = rawBody ?: body?.toRequestBody(jsonMedia)
        when (method) {
            "GET" -> req.get()
            "POST" -> req.post(rb ?: EMPTY_BODY)
            "PUT" -> req.put(rb ?: EMPTY_BODY)
            "PATCH" -> req.patch(rb ?: EMPTY_BODY)
            "DELETE" -> req.delete()
            else -> req.method(method, rb)
        }
        req.header("Accept", "application/json")
        req.header("X-FD-Debug", "1")
        // A missing or blank token sends the request without an Authorization header instead of
        // failing. The server's 401 then surfaces through the normal error path.
        if (auth) {
            val token = tokenProvider()?.takeIf { it.isNotBlank() }
            if (token != null) req.header("Authorization", "Bearer $token")
        }
        // execute blocks the thread, which is why the whole helper runs on Dispatchers.IO. use
        // closes the response on both return and throw.
        client.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // return@use makes the text the value of use, and therefore of withContext and
            // request.
            if (resp.isSuccessful) return@use text
            // The fallback code is built from the status, for example 404 gives "http_404".
            var code = "http_${resp.code}"
            // An empty body appends the status to the default text. For example, 503 with no body
            // gives "PelsaVia is having a moment. Try again shortly. (HTTP 503)".
            var message = if (text.isBlank()) "${defaultMessage(resp.code)} (HTTP ${resp.code})"
                          else defaultMessage(resp.code)
            // Only a body shaped like {"error":{...}} can override the code and message. Anything
            // else, including HTML error pages, keeps the defaults.
            val error = jsonBody(text)?.get("error") as? JsonObject
            error?.get("code")?.stringValue()?.let { code = it }
            error?.get("message")?.stringValue()?.let { message = it }
            val detail = error?.get("detail")?.stringValue()
            // Detail is appended after the chosen message. For example, message "Bad input" with
            // detail "email" becomes "Bad input (email)".
            if (!detail.isNullOrBlank()) message += " ($detail)"
            // A server_error without detail replaces the message entirely, even one the server
            // supplied. The code remains "server_error".
            if (code == "server_error" && detail.isNullOrBlank()) {
                message = "The PelsaVia server hit an error. Check /api/health on the website, then try again."
            }
            throw ApiException(resp.code, code, message)
        }
    }

    /**
     * Statuses not listed, such as 400 or 422, fall to the generic text. The 500..599 range covers
     * every server error.
     */
    private fun defaultMessage(status: Int): String = when (status) {
        401 -> "Your session expired. Please sign in again."
        403 -> "You don't have access to that."
        404 -> "We couldn't find that."
        409 -> "That's already taken."
        413 -> "That file is too large."
        429 -> "Slow down a little and try again."
        in 500..599 -> "PelsaVia is having a moment. Try again shortly."
        else -> "Something went wrong."
    }

    /** Parses the span from the first '{' to the last '}' of a response as a JSON object, or returns null. */
    private fun jsonBody(text: String): JsonObject? {
        val s = text.trim()
        val start = s.indexOf('{')
        val end = s.lastIndexOf('}')
        // Returns null when there are no braces or when the last '}' comes before the first '{',
        // as in "ok" or "} {".
        if (start < 0 || end <= start) return null
        // Any parse error, or a top-level value that is not an object, yields null. Text such as
        // "x{"a":1}y" parses as {"a":1}. Two separate objects, as in "{..}{..}", span both and
        // fail, giving null.
        return runCatching { json.parseToJsonElement(s.substring(start, end + 1)) as? JsonObject }.getOrNull()
    }

    /**
     * Status 200 marks a reply that arrived with a success code but could not be parsed.
     */
    private fun unreadable() = ApiException(
        200,
        "unreadable_response",
        "The PelsaVia server sent a reply the app could not read. Check https://app.example/api/health.",
    )

    /**
     * The extracted object is re-serialized so the deserializer sees only the JSON, without
     * surrounding text. A missing required field or a type mismatch raises kotlinx serialization's
     * exception, not ApiException.
     */
    private fun <T> decode(text: String, deserializer: DeserializationStrategy<T>): T {
        val obj = jsonBody(text) ?: throw unreadable()
        return json.decodeFromString(deserializer, obj.toString())
    }

    /** Builds a [LoginResponse] from the sign-in reply by reading its fields directly. */
    private fun signInReply(text: String): LoginResponse {
        // No field here is required. A missing token becomes "" and a missing or non-object user
        // becomes null. is_admin is null unless it is a primitive readable as a boolean, so an
        // object or array there gives null.
        val o = jsonBody(text) ?: throw unreadable()
        val user = (o["user"] as? JsonObject)?.let { u ->
            User(
                id = u["id"]?.stringValue().orEmpty(),
                email = u["email"]?.stringValue(),
                display_name = u["display_name"]?.stringValue(),
                is_admin = (u["is_admin"] as? JsonPrimitive)?.booleanOrNull,
            )
        }
        return LoginResponse(
            token = o["token"]?.stringValue().orEmpty(),
            expires_at = o["expires_at"]?.stringValue(),
            user = user,
        )
    }

    // --- Auth -----------------------------------------------------------------
    suspend fun health(): HealthResponse =
        decode(request("GET", "health", auth = false), HealthResponse.serializer())

    suspend fun login(email: String, password: String): LoginResponse {
        val body = json.encodeToString(LoginRequest.serializer(), LoginRequest(email, password))
        // auth defaults to true, so any token already stored is also attached to the sign-in call.
        return signInReply(request("POST", "auth/login", body))
    }

    suspend fun register(req: RegisterRequest): LoginResponse {
        val body = json.encodeToString(RegisterRequest.serializer(), req)
        return signInReply(request("POST", "auth/register", body))
    }

    /**
     * The reply body is discarded; only a non-2xx status has an effect, by throwing.
     */
    suspend fun logout() { request("POST", "auth/logout") }

    // --- Profile & photos ------------------------------------------------------
    suspend fun me(): MeResponse = decode(request("GET", "me"), MeResponse.serializer())

    suspend fun patchMe(patch: ProfilePatch): ProfileResponse {
        val body = json.encodeToString(ProfilePatch.serializer(), patch)
        return decode(request("PATCH", "me", body), ProfileResponse.serializer())
    }

    suspend fun photos(): PhotosResponse = decode(request("GET", "me/photos"), PhotosResponse.serializer())

    /**
     * The bytes are sent as a multipart part named "photo". mime.toMediaType throws
     * IllegalArgumentException if the type string is malformed.
     */
    suspend fun uploadPhoto(bytes: ByteArray, fileName: String, mime: String): PhotoResponse {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("photo", fileName, bytes.toRequestBody(mime.toMediaType()))
            .build()
        // Passing the multipart as rawBody keeps its own boundary Content-Type instead of the JSON
        // one.
        return decode(request("POST", "me/photos", rawBody = body), PhotoResponse.serializer())
    }

    suspend fun deletePhoto(id: String) { request("DELETE", "me/photos/$id") }

    suspend fun reorderPhotos(ids: List<String>): PhotoOrderResponse {
        val body = json.encodeToString(PhotoOrderRequest.serializer(), PhotoOrderRequest(ids))
        return decode(request("PUT", "me/photos/order", body), PhotoOrderResponse.serializer())
    }

    suspend fun photoOrderTips(): PhotoOrderSuggestResponse =
        decode(request("GET", "me/photos/suggest"), PhotoOrderSuggestResponse.serializer())

    suspend fun bioSuggestions(req: BioRequest): BioResponse {
        val body = json.encodeToString(BioRequest.serializer(), req)
        return decode(request("POST", "me/bio-suggestions", body), BioResponse.serializer())
    }

    suspend fun putPreferences(prefs: Preferences): PreferencesResponse {
        val body = json.encodeToString(Preferences.serializer(), prefs)
        return decode(request("PUT", "me/preferences", body), PreferencesResponse.serializer())
    }

    // --- Discovery & swipe -----------------------------------------------------
    suspend fun discover(limit: Int = 20): DiscoverResponse =
        decode(request("GET", "discover", query = listOf("limit" to limit.toString())), DiscoverResponse.serializer())

    suspend fun swipe(targetId: String, action: String): SwipeResponse {
        val body = json.encodeToString(SwipeRequest.serializer(), SwipeRequest(targetId, action))
        return decode(request("POST", "swipe", body), SwipeResponse.serializer())
    }

    suspend fun swipeUndo(): UndoResponse = decode(request("POST", "swipe/undo"), UndoResponse.serializer())
    suspend fun likes(): LikesResponse = decode(request("GET", "likes"), LikesResponse.serializer())
    suspend fun search(query: String): SearchResponse =
        decode(request("GET", "search", query = listOf("q" to query)), SearchResponse.serializer())

    // --- Chat ------------------------------------------------------------------
    suspend fun matches(): MatchesResponse = decode(request("GET", "matches"), MatchesResponse.serializer())

    /**
     * The before cursor is added only when non-null. messages("m1") requests
     * matches/m1/messages?limit=50, and before "x" appends &before=x.
     */
    suspend fun messages(matchId: String, before: String? = null, limit: Int = 50): MessagesResponse {
        val query = buildList {
            add("limit" to limit.toString())
            before?.let { add("before" to it) }
        }
        return decode(request("GET", "matches/$matchId/messages", query = query), MessagesResponse.serializer())
    }

    /**
     * With explicitNulls=false, a null imageUrl is left out of the JSON body entirely.
     */
    suspend fun sendMessage(matchId: String, content: String, imageUrl: String? = null): MessageResponse {
        val body = json.encodeToString(SendMessageRequest.serializer(), SendMessageRequest(content, imageUrl))
        return decode(request("POST", "matches/$matchId/messages", body), MessageResponse.serializer())
    }

    suspend fun markRead(matchId: String) { request("POST", "matches/$matchId/read") }

    suspend fun reactToMessage(matchId: String, messageId: String, emoji: String): MessageReactResponse {
        val body = json.encodeToString(ReactMessageRequest.serializer(), ReactMessageRequest(emoji))
        return decode(
            request("POST", "matches/$matchId/messages/$messageId/react", body),
            MessageReactResponse.serializer(),
        )
    }

    /**
     * A null details value is omitted from the body. As with the other Unit-returning calls, the
     * reply text is ignored.
     */
    suspend fun report(userId: String, reason: String, details: String? = null) {
        val body = json.encodeToString(ReportRequest.serializer(), ReportRequest(userId, reason, details))
        request("POST", "report", body)
    }

    suspend fun block(userId: String) {
        val body = json.encodeToString(UserIdRequest.serializer(), UserIdRequest(userId))
        request("POST", "block", body)
    }

    suspend fun unmatch(matchId: String) { request("POST", "matches/$matchId/unmatch") }

    suspend fun reportReasons(): ReportReasonsResponse =
        decode(request("GET", "report-reasons"), ReportReasonsResponse.serializer())

    // --- Account ---------------------------------------------------------------
    suspend fun changePassword(current: String, newPassword: String): OkResponse {
        val body = json.encodeToString(PasswordChangeRequest.serializer(), PasswordChangeRequest(current, newPassword))
        return decode(request("POST", "me/password", body), OkResponse.serializer())
    }

    suspend fun changeEmail(email: String, password: String): EmailChangeResponse {
        val body = json.encodeToString(EmailChangeRequest.serializer(), EmailChangeRequest(email, password))
        return decode(request("POST", "me/email", body), EmailChangeResponse.serializer())
    }

    suspend fun deleteAccount(password: String): DeletedResponse {
        val body = json.encodeToString(DeleteAccountRequest.serializer(), DeleteAccountRequest(password))
        return decode(request("POST", "me/delete", body), DeletedResponse.serializer())
    }

    // --- Plans & boost ---------------------------------------------------------
    suspend fun plans(): PlansResponse = decode(request("GET", "plans"), PlansResponse.serializer())
    suspend fun boost(): BoostResponse = decode(request("POST", "boost"), BoostResponse.serializer())

    // --- Feed ------------------------------------------------------------------
    suspend fun feed(limit: Int = 30, author: String? = null): FeedResponse {
        val query = buildList {
            add("limit" to limit.toString())
            // Unlike the before cursor in messages, a blank author is dropped as well as a null
            // one.
            if (!author.isNullOrBlank()) add("author" to author)
        }
        return decode(request("GET", "feed", query = query), FeedResponse.serializer())
    }

    suspend fun createPost(
        content: String,
        image: ByteArray? = null,
        mime: String = "image/jpeg",
    ): PostResponse {
        // The content part is always present, even when empty. The media part is added only for a
        // non-null, non-empty image.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("content", content)
        if (image != null && image.isNotEmpty()) {
            // The file extension comes from a substring match on mime. "image/png" gives post.png,
            // "image/webp" gives post.webp, and anything else, such as "image/heic", gives
            // post.jpg.
            val ext = when {
                mime.contains("png") -> "png"
                mime.contains("webp") -> "webp"
                else -> "jpg"
            }
            body.addFormDataPart(
                "media",
                "post.$ext",
                image.toRequestBody(mime.toMediaType()),
            )
        }
        return decode(request("POST", "feed/posts", rawBody = body.build()), PostResponse.serializer())
    }

    suspend fun deletePost(postId: String) { request("DELETE", "feed/posts/$postId") }
    suspend fun togglePostLike(postId: String): PostLikeResponse =
        decode(request("POST", "feed/posts/$postId/like"), PostLikeResponse.serializer())

    suspend fun reactToPost(postId: String, emoji: String): PostReactionResponse {
        val body = json.encodeToString(ReactRequest.serializer(), ReactRequest(emoji))
        return decode(request("POST", "feed/posts/$postId/react", body), PostReactionResponse.serializer())
    }

    suspend fun postComments(postId: String): PostCommentsResponse =
        decode(request("GET", "feed/posts/$postId/comments"), PostCommentsResponse.serializer())

    suspend fun addComment(postId: String, content: String): CommentResponse {
        val body = json.encodeToString(AddCommentRequest.serializer(), AddCommentRequest(content))
        return decode(request("POST", "feed/posts/$postId/comments", body), CommentResponse.serializer())
    }

    // --- Verification ----------------------------------------------------------
    suspend fun verification(): VerificationResponse =
        decode(request("GET", "verification"), VerificationResponse.serializer())

    suspend fun submitVerification(
        phrase: String,
        bytes: ByteArray,
        fileName: String,
        mime: String,
    ): VerificationResponse {
        // The phrase and the video bytes travel together in one multipart form, with the video
        // under the part name "video".
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("phrase", phrase)
            .addFormDataPart("video", fileName, bytes.toRequestBody(mime.toMediaType()))
            .build()
        return decode(request("POST", "verification", rawBody = body), VerificationResponse.serializer())
    }

    // --- Events ----------------------------------------------------------------
    suspend fun events(mode: String = "all", city: String? = null): EventsResponse {
        // mode is always sent, defaulting to "all". city is added only when non-blank.
        val query = buildList {
            add("mode" to mode)
            if (!city.isNullOrBlank()) add("city" to city)
        }
        return decode(request("GET", "events", query = query), EventsResponse.serializer())
    }

    /**
     * RSVP posts to the event's own path with a JSON flag, so going=false is sent explicitly
     * rather than as a DELETE.
     */
    suspend fun rsvpEvent(eventId: String, going: Boolean): RsvpResponse {
        val body = json.encodeToString(RsvpRequest.serializer(), RsvpRequest(going))
        return decode(request("POST", "events/$eventId", body), RsvpResponse.serializer())
    }

    suspend fun submitEvent(req: EventSubmitRequest): EventSubmitResponse {
        val body = json.encodeToString(EventSubmitRequest.serializer(), req)
        return decode(request("POST", "events", body), EventSubmitResponse.serializer())
    }

    // --- Credits ---------------------------------------------------------------
    suspend fun credits(): CreditsResponse = decode(request("GET", "credits"), CreditsResponse.serializer())

    suspend fun spendCredits(item: String): SpendResponse {
        val body = json.encodeToString(SpendRequest.serializer(), SpendRequest(item))
        return decode(request("POST", "credits/spend", body), SpendResponse.serializer())
    }

    // --- Support ---------------------------------------------------------------
    suspend fun supportTickets(): SupportTicketsResponse =
        decode(request("GET", "support/tickets"), SupportTicketsResponse.serializer())

    suspend fun createTicket(req: TicketCreateRequest): TicketCreatedResponse {
        val body = json.encodeToString(TicketCreateRequest.serializer(), req)
        return decode(request("POST", "support/tickets", body), TicketCreatedResponse.serializer())
    }

    suspend fun replyTicket(ticketId: String, message: String): TicketReplyResponse {
        val body = json.encodeToString(TicketReplyRequest.serializer(), TicketReplyRequest(message))
        return decode(request("POST", "support/tickets/$ticketId/reply", body), TicketReplyResponse.serializer())
    }

    // --- Icebreakers & compatibility -------------------------------------------
    suspend fun icebreakers(userId: String): IcebreakersResponse =
        decode(request("GET", "icebreakers", query = listOf("user_id" to userId)), IcebreakersResponse.serializer())

    suspend fun compatibility(userIds: List<String>): CompatibilityResponse {
        val body = json.encodeToString(CompatibilityRequest.serializer(), CompatibilityRequest(userIds))
        return decode(request("POST", "compatibility", body), CompatibilityResponse.serializer())
    }

    // --- Passes & tips ---------------------------------------------------------
    suspend fun passes(): PassesResponse = decode(request("GET", "passes"), PassesResponse.serializer())

    suspend fun tip(userId: String, amount: Int): TipResponse {
        val body = json.encodeToString(TipRequest.serializer(), TipRequest(userId, amount))
        return decode(request("POST", "tips", body), TipResponse.serializer())
    }

    // --- Earnings --------------------------------------------------------------
    suspend fun earnings(): EarningsResponse = decode(request("GET", "earnings"), EarningsResponse.serializer())

    /**
     * Credits, method and destination are all required and sent together. The reply is decoded
     * like every other endpoint.
     */
    suspend fun requestPayout(credits: Int, method: String, destination: String): PayoutResponse {
        val body = json.encodeToString(
            PayoutRequest.serializer(),
            PayoutRequest(credits, method, destination),
        )
        return decode(request("POST", "earnings", body), PayoutResponse.serializer())
    }

    // --- System ----------------------------------------------------------------
    /** Returns the raw diagnostics reply body. */
    suspend fun diagnosticsRaw(): String = request("GET", "diagnostics")

    /**
     * Fetches and parses the update descriptor at [url]. Throws [ApiException] on a non-2xx
     * response or an unreadable body.
     */
    suspend fun appUpdate(url: String): AppUpdateInfo = withContext(Dispatchers.IO) {
        // Only the timeouts change. Retry-on-failure, the write timeout and the shared connection
        // pool are inherited from the main client.
        val checkClient = client.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
        // The url is used as given, not joined with baseUrl. Request.Builder.url throws
        // IllegalArgumentException for a malformed string. Neither the Authorization nor the debug
        // header is sent.
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .build()
        checkClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw ApiException(
                    resp.code,
                    "update_check_failed",
                    "The update file answered HTTP ${resp.code}.",
                )
            }
            val text = resp.body?.string().orEmpty()
            // The same brace extraction as decode applies, so surrounding text is tolerated but a
            // body without an object throws unreadable.
            val obj = jsonBody(text) ?: throw unreadable()
            json.decodeFromString(AppUpdateInfo.serializer(), obj.toString())
        }
    }

    private companion object {
        /**
         * A single zero-length body with no content type is shared by every bodiless POST, PUT or
         * PATCH. Examples include logout, markRead, swipeUndo and boost.
         */
        val EMPTY_BODY = ByteArray(0).toRequestBody(null)
    }
}
