/*
 * The view model's rules under the deck, likes and search, against the stand-in server: a swipe
 * drops the card from both lists at once, a super like lowers the like count until the server's
 * count replaces it, a failed swipe other than the like limit shows the server's words, search
 * waits for two characters and drops replies to an older query, and the deck loads once unless
 * forced. The view model's client can hold its request until the checks on what a call did at
 * once have run.
 */
package com.pelsavia.app.ui

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.pelsavia.app.TestServer
import com.pelsavia.app.data.ApiClient
import com.pelsavia.app.data.Card
import com.pelsavia.app.data.Endpoints
import com.pelsavia.app.data.Preferences
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.SessionStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoverRulesTest {
    private val requests = AtomicInteger()
    private lateinit var token: String
    private lateinit var vm: AppViewModel
    private var running = 0
    @Volatile private var gate: CountDownLatch? = null

    @Before
    fun setUp() {
        TestServer.server
        token = TestServer.register().first.token
        // The deck of Ana, Carla and Hana, who also like every new member (see DiscoverTest).
        runBlocking {
            TestServer.client(token).putPreferences(
                Preferences(min_age = 24, max_age = 27, preferred_genders = listOf("Woman"), preferred_interests = listOf("Photography", "Dancing")),
            )
        }
        // No stored session, so the view model boots signed out without a call; its client still
        // signs every call with the member's token, counts them, and waits at a closed gate.
        val session = SessionStore(ApplicationProvider.getApplicationContext()).apply { clear() }
        vm = AppViewModel(Repo(ApiClient(Endpoints.apiBase) { requests.incrementAndGet(); gate?.await(); token }, session), session)
        shadowOf(Looper.getMainLooper()).idle()
        running = vm.viewModelScope.coroutineContext.job.children.count()
    }

    /** Runs the main looper until every call the view model started has been answered. */
    private fun settle() {
        val until = System.currentTimeMillis() + 10_000
        while (vm.viewModelScope.coroutineContext.job.children.count() > running) {
            check(System.currentTimeMillis() < until) { "The view model's calls did not finish." }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Makes [call] with its request held until [before] has run, then lets the reply in. */
    private fun beforeReply(call: () -> Unit, before: () -> Unit) {
        val held = CountDownLatch(1).also { gate = it }
        call()
        before()
        gate = null
        held.countDown()
        settle()
    }

    private fun Feed<Card>.ids() = (this as? Feed.Loaded)?.items.orEmpty().map { it.user_id }

    @Test
    fun swipeDropsTheCardAtOnceAndTheServerCountReplacesTheGuess() {
        val notices = mutableListOf<AppEvent>()
        val collector = MainScope().apply { launch { vm.events.collect { notices += it } } }
        vm.loadDiscover(); vm.loadLikes(); settle()
        assertEquals(10, vm.remainingLikes.value)
        val (first, second) = (vm.discover.value as Feed.Loaded).items
        // Three likes spent on another phone: the server now counts 7.
        runBlocking { repeat(3) { TestServer.client(token).swipe(TestServer.register().first.user!!.id, "like") } }

        beforeReply({ vm.swipe(first, "superlike") }) {
            // The card has left the deck and the likes (it liked this member too), and the super
            // like is guessed off the count.
            assertFalse(first.user_id in vm.discover.value.ids())
            assertFalse(first.user_id in vm.likes.value.ids())
            assertEquals(9, vm.remainingLikes.value)
        }
        assertEquals(6, vm.remainingLikes.value)
        assertEquals(AppEvent.Matched(first.display_name), notices.last())

        // The day's one super like is gone: any refusal but the like limit shows the server's words.
        vm.swipe(second, "superlike")
        settle()
        assertEquals(AppEvent.Notice("You've used today's super likes."), notices.last())
        collector.cancel()
    }

    @Test
    fun searchWaitsForTwoCharactersAndDropsStaleReplies() {
        vm.searchMembers(" H ")
        settle()
        assertEquals(Feed.Empty, vm.search.value)
        assertEquals(0, requests.get())

        beforeReply({ vm.searchMembers("Hana") }) {
            assertEquals(Feed.Loading, vm.search.value)
            // Typed back to one letter before the reply came: the reply must not bring results back.
            vm.searchMembers("H")
        }
        assertEquals(1, requests.get())
        assertEquals(Feed.Empty, vm.search.value)

        vm.searchMembers("Hana")
        settle()
        assertEquals(listOf("Hana"), (vm.search.value as Feed.Loaded).items.map { it.display_name })
    }

    @Test
    fun theDeckLoadsOnceUnlessForced() {
        vm.loadDiscover()
        settle()
        val loaded = vm.discover.value
        assertEquals(1, requests.get())
        vm.loadDiscover()
        settle()
        assertSame(loaded, vm.discover.value)
        assertEquals(1, requests.get())
        beforeReply({ vm.loadDiscover(force = true) }) { assertEquals(Feed.Loading, vm.discover.value) }
        assertEquals(2, requests.get())
        assertEquals(loaded, vm.discover.value)
    }
}
