/*
 * The Repo calls no screen makes (health, passes) and the rules under every page: how
 * ApiClient turns error replies into ApiException, friendlyMessage's wording, and the Repo guard
 * that ends the session on a 401 and only then. Odd replies come from a tiny JDK server here.
 */
package com.pelsavia.app.data

import androidx.test.core.app.ApplicationProvider
import com.pelsavia.app.PelsaViaApp
import com.pelsavia.app.TestServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Under Robolectric the application context is a real PelsaViaApp, so app.repo and app.session are
 * the app's own.
 */
@RunWith(RobolectricTestRunner::class)
class RepoTest {
    companion object {
        /**
         * Only the first test talks to TestServer; the others use the odd server below.
         */
        @BeforeClass @JvmStatic
        fun server() { TestServer.server }
    }

    private val app: PelsaViaApp = ApplicationProvider.getApplicationContext()

    /** Serves [reply] (status, body) to every request. */
    private var reply = 200 to "{}"
    /**
     * Port 0 lets the system pick a free port, which oddBase reads back. JUnit builds a new test
     * instance per test, so each test gets its own server, and stop() ends it.
     */
    private val odd = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val (status, body) = reply
            val bytes = body.toByteArray()
            // In the JDK server a length of -1 means no body follows, so an empty reply is sent
            // with no bytes written.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            ex.close()
        }
        start()
    }
    /**
     * The base ends in "/api/", as a real API base does.
     */
    private val oddBase = "http://127.0.0.1:${odd.address.port}/api/"

    @After
    fun stop() { runCatching { odd.stop(0) } }

    @Test
    fun healthAndPassesAnswerThroughTheClient() = runBlocking {
        val health = app.repo.health().getOrThrow()
        assertTrue(health.ok && health.db)
        assertEquals("1", health.api_version)

        // The new member's token is saved so that the discover, swipe and passes calls are signed.
        app.session.save(TestServer.register().first.token)
        val target = app.repo.discover().getOrThrow().profiles!!.first()
        app.repo.swipe(target.user_id, "pass").getOrThrow()
        assertEquals(listOf(target.user_id), app.repo.passes().getOrThrow().passes!!.map { it.user_id })
    }

    @Test
    fun errorRepliesBecomeApiExceptions() {
        // The token supplier always returns "t"; the odd server ignores it.
        val api = ApiClient(oddBase) { "t" }
        fun failure(status: Int, body: String): ApiException {
            reply = status to body
            // The cast fails the test if me() succeeds or throws something other than
            // ApiException.
            return runCatching { runBlocking { api.me() } }.exceptionOrNull() as ApiException
        }
        fun check(e: ApiException, status: Int, code: String, message: String) =
            assertEquals(listOf(status, code, message), listOf(e.status, e.code, e.message))

        // The server's detail is added to its message in brackets: "Too young." becomes "Too
        // young. (min 18)".
        check(failure(422, """{"error":{"code":"bad_age","message":"Too young.","detail":"min 18"}}"""), 422, "bad_age", "Too young. (min 18)")
        // With no code in the error body, the code becomes "http_" followed by the status.
        check(failure(409, """{"error":{"message":"Taken by someone."}}"""), 409, "http_409", "Taken by someone.")
        // Without the server's words, the status decides; an empty body adds the status.
        check(failure(404, ""), 404, "http_404", "We couldn't find that. (HTTP 404)")
        // An HTML body gives no server words, so the 503 wording comes from the status alone, with
        // no "(HTTP 503)" added because the body was not empty.
        check(failure(503, "<html>Bad gateway</html>"), 503, "http_503", "PelsaVia is having a moment. Try again shortly.")
        check(failure(403, "{}"), 403, "http_403", "You don't have access to that.")
        // 418 has no wording of its own, so the general message is used.
        check(failure(418, "nope"), 418, "http_418", "Something went wrong.")
        check(failure(429, ""), 429, "http_429", "Slow down a little and try again. (HTTP 429)")
        // server_error without a detail points at the health page; with one it keeps the detail.
        check(
            failure(500, """{"error":{"code":"server_error","message":"Boom"}}"""), 500, "server_error",
            "The PelsaVia server hit an error. Check /api/health on the website, then try again.",
        )
        // With a detail present, server_error keeps the server's message plus the detail instead
        // of the health-page advice.
        check(failure(500, """{"error":{"code":"server_error","message":"Boom","detail":"db down"}}"""), 500, "server_error", "Boom (db down)")
        // A success that isn't JSON can't be read.
        assertEquals("unreadable_response", failure(200, "OK").code)
    }

    @Test
    fun friendlyMessagesForEveryKindOfFailure() = runBlocking {
        val session = SessionStore(app)
        reply = 410 to """{"error":{"code":"gone","message":"That's gone."}}"""
        // The supplier returns null, so the call goes out unsigned; the server's own message for
        // the 410 comes through friendlyMessage unchanged.
        assertEquals("That's gone.", Repo(ApiClient(oddBase) { null }, session).me().exceptionOrNull()!!.friendlyMessage())
        // Nothing listens on the stopped server's port.
        odd.stop(0)
        assertEquals(
            "No connection. Check your network and try again.",
            Repo(ApiClient(oddBase) { null }, session).me().exceptionOrNull()!!.friendlyMessage(),
        )
        // A blank message leaves only the exception's class name in the brackets.
        assertEquals("Something went wrong (IllegalStateException). Please try again.", IllegalStateException(" ").friendlyMessage())
        val long = IllegalStateException("x".repeat(300)).friendlyMessage()
        // "IllegalStateException: " is 23 characters, so the text in the brackets is cut to 160
        // characters in all: 23 plus 137 x's.
        assertEquals("Something went wrong (IllegalStateException: ${"x".repeat(160 - 23)}). Please try again.", long)
    }

    @Test
    fun only401EndsTheSession() = runBlocking {
        val session = SessionStore(app)
        // The client signs each call with whatever the session holds at that moment.
        val repo = Repo(ApiClient(oddBase) { session.token.value }, session)
        session.save("kept")
        // Both 403 and 500 make the call fail but leave the token saved.
        for (status in listOf(403, 500)) {
            reply = status to """{"error":{"code":"x","message":"No."}}"""
            assertTrue(repo.photos().isFailure)
            assertEquals("kept", session.token.value)
        }
        reply = 401 to """{"error":{"code":"unauthorized","message":"Expired."}}"""
        // For a 401 the failure carries the server's message, and the session is cleared.
        assertEquals("Expired.", repo.photos().exceptionOrNull()!!.message)
        assertNull(session.token.value)
    }
}
