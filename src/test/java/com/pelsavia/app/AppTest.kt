/*
 * What the tests share: the stand-in API server (stubs/), started once and named by the
 * pelsavia.server setting before the app's onCreate reads it, fresh members registered through the
 * app's own ApiClient, and the app's MainActivity launched with or without a stored session.
 */
package com.pelsavia.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.pelsavia.app.data.ApiClient
import com.pelsavia.app.data.Endpoints
import com.pelsavia.app.data.LoginResponse
import com.pelsavia.app.data.RegisterRequest
import com.pelsavia.stubs.StubServer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

object TestServer {
    val server: StubServer by lazy {
        StubServer.start().also { System.setProperty("pelsavia.server", it.origin) }
    }
    private val count = AtomicInteger()

    /** Registers a new member straight through the API and returns its sign-in reply. */
    fun register(name: String = "Tester", age: Int = 30, gender: String = "Woman"): Pair<LoginResponse, String> {
        val n = count.incrementAndGet()
        val email = "t${System.nanoTime()}-$n@example.org"
        val api = ApiClient(Endpoints.apiBase) { null }
        return runBlocking { api.register(RegisterRequest(email, "password1", "$name$n", age, gender)) } to email
    }

    /** An ApiClient acting as the member with [token]. */
    fun client(token: String) = ApiClient(Endpoints.apiBase) { token }
}

/** Base of the UI tests: MainActivity, signed in as a fresh member unless [signedIn] is false. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private val signedIn: Boolean = true) {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { TestServer.server }
    }

    val compose: AndroidComposeTestRule<*, MainActivity> = createAndroidComposeRule<MainActivity>()
    lateinit var me: LoginResponse
    lateinit var email: String
    val token get() = me.token
    val app: PelsaViaApp get() = ApplicationProvider.getApplicationContext()

    /** Override to change the member before the activity starts (name, age, gender). */
    open fun member(): Pair<LoginResponse, String> = TestServer.register()

    // The session is stored after the application started and before the activity starts, as a
    // returning member's token would be.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            member().let { (r, e) -> me = r; email = e }
            if (signedIn) app.session.save(me.token)
        }
    }).around(compose)

    fun waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitForDescription(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Waits for [text], scrolls it into view and clicks it. */
    fun click(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitForText(text, substring)
        return compose.onNodeWithText(text, substring).apply { runCatching { performScrollTo() }; performClick() }
    }

    fun clickDescription(text: String): SemanticsNodeInteraction {
        waitForDescription(text)
        return compose.onNodeWithContentDescription(text).apply { runCatching { performScrollTo() }; performClick() }
    }

    /** Opens a bottom tab. */
    fun tab(label: String) = click(label)
}
