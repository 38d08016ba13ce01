/*
 * The view model's feed and chat rules against the stand-in server, with the view model's main
 * dispatcher held by the test so that the state before and after each server reply can be read:
 * optimistic likes and reactions, deletePost, addComment's folding, sendMessage's double-send guard
 * and its no-duplicate check, and the order refreshChat lists messages in.
 */
package com.pelsavia.app.ui

import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.pelsavia.app.TestServer
import com.pelsavia.app.data.ApiClient
import com.pelsavia.app.data.Endpoints
import com.pelsavia.app.data.FeedPost
import com.pelsavia.app.data.LoginResponse
import com.pelsavia.app.data.Message
import com.pelsavia.app.data.Repo
import com.pelsavia.app.data.SessionStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedChatRulesTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() { TestServer.server }
    }

    /** The view model's Main: its coroutine steps wait in a queue until the test runs them. */
    private class HeldMain : CoroutineDispatcher() {
        private val tasks = ArrayDeque<Runnable>()
        private val lock = Object()

        override fun dispatch(context: CoroutineContext, block: Runnable) = synchronized(lock) {
            tasks.addLast(block)
            lock.notifyAll()
        }

        fun awaitQueued(n: Int) = synchronized(lock) {
            val end = System.currentTimeMillis() + 10_000
            while (tasks.size < n) {
                val left = end - System.currentTimeMillis()
                check(left > 0) { "timed out waiting for the view model" }
                lock.wait(left)
            }
        }

        fun runFirst() = synchronized(lock) { tasks.removeFirst() }.run()
        fun runLast() = synchronized(lock) { tasks.removeLast() }.run()
        fun clear() = synchronized(lock) { tasks.clear() }

        /** Runs the steps as the replies come in until [done] holds. */
        fun runUntil(done: () -> Boolean) {
            while (!done()) { awaitQueued(1); runFirst() }
        }
    }

    private val main = HeldMain()
    // While a latch is set, the next request waits on it (and says so), so a test can order replies.
    private val gate = AtomicReference<CountDownLatch?>()
    private val held = Semaphore(0)
    private lateinit var me: LoginResponse
    private lateinit var vm: AppViewModel

    @Before
    fun start() {
        Dispatchers.setMain(main)
        me = TestServer.register().first
        val session = SessionStore(ApplicationProvider.getApplicationContext()).apply { save(me.token) }
        val api = ApiClient(Endpoints.apiBase) {
            gate.getAndSet(null)?.let { held.release(); it.await(10, SECONDS) }
            me.token
        }
        vm = AppViewModel(Repo(api, session), session)
        main.runUntil { vm.auth.value == AuthState.SignedIn }
    }

    @After
    fun stop() {
        vm.viewModelScope.cancel()
        Dispatchers.resetMain()
    }

    private fun post(id: String): FeedPost = (vm.feed.value as Feed.Loaded).items.first { it.id == id }

    private fun loadFeed() {
        vm.loadFeed(true)
        main.runUntil { vm.feed.value is Feed.Loaded }
    }

    /** Another member's client and a new post of theirs. */
    private fun otherPost(): Pair<ApiClient, String> {
        val other = TestServer.client(TestServer.register().first.token)
        return other to runBlocking { other.createPost("Rules ${System.nanoTime()}") }.post_id!!
    }

    /** Runs a call that reports through onDone and returns what it reported. */
    private fun done(call: ((String?) -> Unit) -> Unit): String? {
        var result: Any? = Unit
        call { result = it }
        main.runUntil { result != Unit }
        return result as String?
    }

    @Test
    fun aLikeFlipsAtOnceThenTakesTheServersValues() {
        val (author, id) = otherPost()
        loadFeed()
        // The author likes the post after the feed loaded, so the server is one like ahead.
        runBlocking { author.togglePostLike(id) }
        vm.togglePostLike(post(id))
        assertEquals(true to 1, post(id).let { it.user_liked to it.likes_count })
        main.runUntil { post(id).likes_count == 2 }
        assertTrue(post(id).user_liked)
        runBlocking { author.togglePostLike(id) }
        vm.togglePostLike(post(id))
        assertEquals(false to 1, post(id).let { it.user_liked to it.likes_count })
        main.runUntil { post(id).likes_count == 0 }
        assertFalse(post(id).user_liked)
    }

    @Test
    fun aReactionCountsAtOnceThenTakesTheServersCounts() {
        val (author, id) = otherPost()
        runBlocking { TestServer.client(me.token).reactToPost(id, "👏") }
        loadFeed()
        runBlocking { author.reactToPost(id, "🔥") }
        vm.reactToPost(post(id), "🔥")
        assertEquals(mapOf("👏" to 1, "🔥" to 1), post(id).reactions)
        assertEquals(listOf("👏", "🔥"), post(id).my_reactions)
        main.runUntil { post(id).reactions == mapOf("👏" to 1, "🔥" to 2) }
        assertEquals(listOf("👏", "🔥"), post(id).my_reactions)
        // Taking it back while the author also took theirs back: the server drops the emoji.
        runBlocking { author.reactToPost(id, "🔥") }
        vm.reactToPost(post(id), "🔥")
        assertEquals(mapOf("👏" to 1, "🔥" to 1), post(id).reactions)
        assertEquals(listOf("👏"), post(id).my_reactions)
        main.runUntil { post(id).reactions == mapOf("👏" to 1) }
        assertEquals(listOf("👏"), post(id).my_reactions)
    }

    @Test
    fun deletingRemovesOnlyThatPostAndTheLastLeavesTheFeedEmpty() {
        val api = TestServer.client(me.token)
        // With every author blocked, the feed holds only this member's own posts.
        runBlocking { api.feed(100).posts.orEmpty().map { it.user_id }.distinct().forEach { api.block(it) } }
        val first = runBlocking { api.createPost("first") }.post_id!!
        val second = runBlocking { api.createPost("second") }.post_id!!
        loadFeed()
        fun ids() = (vm.feed.value as Feed.Loaded).items.map { it.id }
        assertEquals(listOf(second, first), ids())
        assertEquals("That post no longer exists.", done { vm.deletePost("post0", it) })
        assertEquals(listOf(second, first), ids())
        assertNull(done { vm.deletePost(first, it) })
        assertEquals(listOf(second), ids())
        assertNull(done { vm.deletePost(second, it) })
        assertEquals(Feed.Empty, vm.feed.value)
    }

    @Test
    fun aCommentFoldsTheServersCountAndThePreviewIn() {
        val (author, id) = otherPost()
        runBlocking { author.addComment(id, "one") }
        loadFeed()
        // A second comment arrives after the feed loaded: the server's count is the one to show.
        runBlocking { author.addComment(id, "two") }
        assertNull(done { vm.addComment(id, "  three  ", it) })
        assertEquals(3, post(id).comments_count)
        assertEquals(listOf("one", "three"), post(id).recent_comments.orEmpty().map { it.content })
        // A refused comment reports why and changes nothing.
        assertNotNull(done { vm.addComment(id, "   ", it) })
        assertEquals(3, post(id).comments_count)
    }

    @Test
    fun aMessageIsSentOnceAndNotListedTwice() {
        val api = TestServer.client(me.token)
        val ana = runBlocking { api.likes() }.likes.orEmpty().first { it.display_name == "Ana" }.user_id
        val matchId = runBlocking { api.swipe(ana, "like") }.match_id!!
        vm.openChat(matchId, "Ana")
        main.clear() // this test runs the loads itself, in its own order
        // A refresh is held at the gate while the send goes through, so the refresh's reply already
        // lists the sent message when the send's reply is handled.
        val open = CountDownLatch(1)
        gate.set(open)
        vm.refreshChat()
        main.runFirst()
        assertTrue(held.tryAcquire(10, SECONDS))
        vm.sendMessage("  hello  ")
        vm.sendMessage("hello again") // a second tap while the first is sending
        assertTrue(vm.chat.value.sending)
        main.runFirst()
        main.awaitQueued(1)
        open.countDown()
        main.awaitQueued(2)
        main.runLast()
        main.runFirst()
        assertEquals(listOf("hello"), vm.chat.value.messages.map { it.content })
        assertFalse(vm.chat.value.sending)
        assertEquals(listOf("hello"), runBlocking { api.messages(matchId) }.messages.orEmpty().map { it.content })
    }

    @Test
    fun refreshChatListsMessagesOldestFirst() {
        val times = listOf("2026-01-02T10:00:00Z", null, "2026-01-01T23:59:59Z", "2026-01-02T09:30:00Z")
        assertEquals(
            listOf(null, "2026-01-01T23:59:59Z", "2026-01-02T09:30:00Z", "2026-01-02T10:00:00Z"),
            times.map { Message(created_at = it) }.sortedWith(MessageCreatedAtComparator()).map { it.created_at },
        )
    }
}
