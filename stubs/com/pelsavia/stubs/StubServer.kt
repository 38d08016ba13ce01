/*
 * Stands in for the PelsaVia API (which can't be had here): the stand-in server itself, on the
 * JDK's HTTP server, bound to loopback only. It serves the API under /api/ (every route that the
 * app's ApiClient calls), the uploaded files under /uploads/ and the update descriptor at
 * /app-version.json, all computed from one in-memory [State] seeded from stubs/seed.json.
 */
package com.pelsavia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

const val STUB_VERSION = "pelsavia-stand-in 1.0"
private const val API_VERSION = "1"
private const val MAX_BODY = 30 * 1024 * 1024

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService, private val state: State) {

    /** Where the server listens, e.g. http://127.0.0.1:43567. */
    val origin: String = "http://127.0.0.1:${http.address.port}"

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** Publishes a new app version in the update descriptor (what a release would do). */
    fun publishUpdate(versionCode: Int, versionName: String, apkUrl: String, notes: String? = null) {
        require(versionCode > 0 && versionName.isNotBlank()) { "A release needs a positive versionCode and a versionName." }
        synchronized(state) { state.appVersion = SeedVersion(versionCode, versionName, apkUrl, notes) }
    }

    companion object {
        fun start(port: Int = 0, seed: File = File("stubs/seed.json")): StubServer {
            val state = State(Seed.load(seed))
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            // Daemon threads, so a test that forgets stop() doesn't keep the JVM alive.
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "pelsavia-stub").apply { isDaemon = true } }
            val server = StubServer(http, pool, state)
            http.executor = pool
            http.createContext("/") { ex -> server.handle(ex) }
            http.start()
            return server
        }
    }

    // --- plumbing ----------------------------------------------------------------------------

    /** One request: path parameters, query, the signed-in member (for auth routes) and the body. */
    private inner class Call(val ex: HttpExchange, val params: Map<String, String>, val query: Map<String, String>, val raw: ByteArray) {
        var me: Member? = null
        val user: Member get() = me!!
        val token: String? = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
        fun p(name: String) = params.getValue(name)
        val body: Body by lazy {
            if (raw.isEmpty()) Body(JsonObject(emptyMap()))
            else runCatching { Json.parseToJsonElement(raw.toString(Charsets.UTF_8)) as JsonObject }
                .getOrElse { fail(400, "bad_json", "The request body isn't valid JSON.") }
                .let(::Body)
        }
        val parts: Map<String, Part> by lazy {
            val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            if (!type.startsWith("multipart/form-data")) fail(415, "unsupported_media", "Send this as a multipart form.")
            parseMultipart(raw, type)
        }
    }

    private class Route(val method: String, pattern: String, val auth: Boolean, val run: Call.() -> JsonObject) {
        val segments = pattern.split('/')
        fun match(method: String, path: List<String>): Map<String, String>? {
            if (method != this.method || path.size != segments.size) return null
            val params = mutableMapOf<String, String>()
            for ((s, p) in segments.zip(path)) {
                if (s.startsWith("{")) params[s.trim('{', '}')] = p else if (s != p) return null
            }
            return params
        }
    }

    private val routes = mutableListOf<Route>()

    private fun route(method: String, pattern: String, auth: Boolean = true, run: Call.() -> JsonObject) {
        routes += Route(method, pattern, auth, run)
    }

    private fun handle(ex: HttpExchange) {
        try {
            try {
                val path = ex.requestURI.rawPath
                when {
                    path.startsWith("/api/") -> api(ex, path.removePrefix("/api/").trim('/'))
                    path == "/app-version.json" && ex.requestMethod == "GET" -> send(ex, 200, versionJson())
                    path.startsWith("/uploads/") && ex.requestMethod == "GET" -> upload(ex, path.removePrefix("/uploads/"))
                    else -> error(ex, ApiError(404, "not_found", "There's nothing at $path."))
                }
            } catch (e: Exception) {
                error(ex, ApiError(500, "server_error", "The stand-in server hit an error.", e.toString()))
            }
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, path: String) {
        try {
            if ((ex.requestHeaders.getFirst("Content-Length")?.toLongOrNull() ?: 0) > MAX_BODY) {
                fail(413, "too_large", "That upload is too large.")
            }
            val raw = ex.requestBody.readBytes()
            val segments = path.split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
            val candidates = routes.filter { it.segments.size == segments.size && it.match(it.method, segments) != null }
            val route = candidates.firstOrNull { it.method == ex.requestMethod }
                ?: if (candidates.isEmpty()) fail(404, "not_found", "There's no API route /api/$path.")
                else fail(405, "method_not_allowed", "${ex.requestMethod} isn't supported on /api/$path.")
            val call = Call(ex, route.match(route.method, segments)!!, query(ex), raw)
            val answer = synchronized(state) {
                state.requestsServed++
                if (route.auth) {
                    val me = state.memberForToken(call.token)
                        ?: fail(401, "unauthorized", "Your session has expired. Please sign in again.")
                    me.lastActive = Clock.now()
                    call.me = me
                }
                route.run(call)
            }
            send(ex, 200, answer)
        } catch (e: ApiError) {
            error(ex, e)
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }

    private fun upload(ex: HttpExchange, name: String) {
        val u = synchronized(state) { state.uploads[name.substringBefore('.')] }
            ?: return error(ex, ApiError(404, "not_found", "That file doesn't exist."))
        ex.responseHeaders.set("Content-Type", u.mime)
        ex.responseHeaders.set("Cache-Control", "public, max-age=3600")
        ex.sendResponseHeaders(200, u.bytes.size.toLong())
        ex.responseBody.write(u.bytes)
    }

    private fun send(ex: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun error(ex: HttpExchange, e: ApiError) =
        send(ex, e.status, obj("error" to obj("code" to e.code, "message" to e.message, "detail" to e.detail)))

    private fun versionJson(): JsonObject = synchronized(state) {
        val v = state.appVersion
        // A relative apk_url is a file on this server; the app opens it as given, so make it absolute.
        val apk = if (v.apk_url.startsWith("/")) origin + v.apk_url else v.apk_url
        obj("versionCode" to v.versionCode, "versionName" to v.versionName, "apk_url" to apk, "notes" to v.notes)
    }

    private fun diagnostics(m: Member) = with(state) {
        obj(
            "server" to STUB_VERSION, "api_version" to API_VERSION, "time" to iso(Clock.now()),
            "started_at" to iso(startedAt), "uptime_seconds" to Duration.between(startedAt, Clock.now()).seconds,
            "requests_served" to requestsServed,
            "counts" to obj(
                "members" to members.size, "sessions" to tokens.size, "swipes" to swipes.size, "matches" to matches.size,
                "messages" to messages.values.sumOf { it.size }, "posts" to posts.size, "comments" to posts.sumOf { it.comments.size },
                "events" to events.count { it.status == "approved" }, "events_in_review" to events.count { it.status == "pending" },
                "tickets" to tickets.size, "reports" to reports.size, "blocks" to blocks.size,
                "uploads" to uploads.size, "upload_bytes" to uploads.values.sumOf { it.bytes.size.toLong() },
            ),
            "you" to obj(
                "user_id" to m.id, "credits" to m.credits, "premium" to m.premium, "verified" to m.verified,
                "boost_active" to m.boosted, "likes_remaining" to remainingLikes(m), "photos" to m.photos.size,
            ),
            "app_version" to versionJson(),
        )
    }

    // --- routes (every one ApiClient calls) ----------------------------------------------------

    init {
        route("GET", "health", auth = false) { obj("ok" to true, "db" to true, "api_version" to API_VERSION, "server" to STUB_VERSION) }
        route("POST", "auth/login", auth = false) { state.login(body) }
        route("POST", "auth/register", auth = false) { state.register(body) }
        route("POST", "auth/logout") { state.logout(token) }

        route("GET", "me") { state.me(user) }
        route("PATCH", "me") { state.patchMe(user, body) }
        route("GET", "me/photos") { obj("photos" to state.photosJson(user), "max" to MAX_PHOTOS) }
        route("POST", "me/photos") { state.addPhoto(user, parts["photo"]) }
        route("DELETE", "me/photos/{id}") { state.deletePhoto(user, p("id")) }
        route("PUT", "me/photos/order") { state.reorderPhotos(user, body.strings("ids")) }
        route("GET", "me/photos/suggest") { state.photoOrderTips(user) }
        route("POST", "me/bio-suggestions") { state.bioSuggestions(user, body) }
        route("PUT", "me/preferences") { state.putPreferences(user, body) }
        route("POST", "me/password") { state.changePassword(user, body, token) }
        route("POST", "me/email") { state.changeEmail(user, body) }
        route("POST", "me/delete") { state.deleteAccount(user, body) }

        route("GET", "discover") { state.discover(user, query["limit"]?.toIntOrNull()) }
        route("POST", "swipe") { state.swipe(user, body) }
        route("POST", "swipe/undo") { state.undoSwipe(user) }
        route("GET", "likes") { state.likes(user) }
        route("GET", "passes") { state.passes(user) }
        route("GET", "search") { state.search(user, query["q"]) }

        route("GET", "matches") { state.matchesJson(user) }
        route("GET", "matches/{id}/messages") {
            state.messagesJson(user, p("id"), query["before"]?.takeIf { it.isNotBlank() }, query["limit"]?.toIntOrNull())
        }
        route("POST", "matches/{id}/messages") { state.sendMessage(user, p("id"), body) }
        route("POST", "matches/{id}/read") { state.markRead(user, p("id")) }
        route("POST", "matches/{id}/messages/{msg}/react") { state.reactToMessage(user, p("id"), p("msg"), body) }
        route("POST", "matches/{id}/unmatch") { state.unmatch(user, p("id")) }
        route("GET", "report-reasons") { obj("reasons" to state.seed.report_reasons) }
        route("POST", "report") { state.report(user, body) }
        route("POST", "block") { state.block(user, body) }

        route("GET", "plans") { state.plans(user) }
        route("POST", "boost") { state.boost(user) }
        route("GET", "credits") { state.credits(user) }
        route("POST", "credits/spend") { state.spend(user, body) }
        route("POST", "tips") { state.tip(user, body) }
        route("GET", "earnings") { state.earnings(user) }
        route("POST", "earnings") { state.requestPayout(user, body) }

        route("GET", "feed") { state.feed(user, query["limit"]?.toIntOrNull(), query["author"]) }
        route("POST", "feed/posts") { state.createPost(user, parts) }
        route("DELETE", "feed/posts/{id}") { state.deletePost(user, p("id")) }
        route("POST", "feed/posts/{id}/like") { state.togglePostLike(user, p("id")) }
        route("POST", "feed/posts/{id}/react") { state.reactToPost(user, p("id"), body) }
        route("GET", "feed/posts/{id}/comments") { state.comments(user, p("id")) }
        route("POST", "feed/posts/{id}/comments") { state.addComment(user, p("id"), body) }

        route("GET", "verification") { state.verification(user) }
        route("POST", "verification") { state.submitVerification(user, parts) }
        route("GET", "events") { state.events(user, query["mode"], query["city"]) }
        route("POST", "events") { state.submitEvent(user, body) }
        route("POST", "events/{id}") { state.rsvp(user, p("id"), body) }
        route("GET", "support/tickets") { state.tickets(user) }
        route("POST", "support/tickets") { state.createTicket(user, body) }
        route("POST", "support/tickets/{id}/reply") { state.replyTicket(user, p("id"), body) }

        route("GET", "icebreakers") { state.icebreakers(user, query["user_id"]) }
        route("POST", "compatibility") { state.compatibility(user, body) }
        route("GET", "diagnostics") { diagnostics(user) }
    }
}

/** Runs the stand-in alone: port from args[0] (default 8080), prints the origin, blocks. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("PelsaVia stand-in API on ${server.origin} (API base ${server.origin}/api/)")
    Thread.currentThread().join()
}
