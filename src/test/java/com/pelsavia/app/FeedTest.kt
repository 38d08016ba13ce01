/*
 * The Feed tab: posts with their author, photos, reactions, likes and recent
 * comments, Refresh; writing a post (text, and a photo from the picker) and deleting it; likes and
 * emoji reactions; a post's comment thread; tipping a post's author.
 */
package com.pelsavia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelsavia.app.data.FeedPost
import com.pelsavia.app.data.LoginResponse
import com.pelsavia.app.data.Media
import com.pelsavia.app.data.ProfilePatch
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Drives the Feed tab through the UI and checks each result against what TestServer returns to a
 * member's client. Every post a test writes ends in System.nanoTime(), so its text matches no post
 * that other tests may have left on the same server.
 */
class FeedTest : AppTest() {
    /**
     * Text of a seed post; the card is found by this text and the server's copy by exact content
     * equality.
     */
    private val sunrise = "Caught the sunrise from Senhora do Monte this morning. Worth every step."

    /** Nodes on the card of the post whose text is [post]. */
    private fun inPost(post: String, m: SemanticsMatcher) = m and hasAnyAncestor(hasAnyChild(hasText(post)))
    /**
     * compose.onNode fails when more than one node matches, so [m] must single out one node on
     * that post's card.
     */
    private fun onPost(post: String, m: SemanticsMatcher) = compose.onNode(inPost(post, m))
    /**
     * Polls for up to ten seconds until at least one node on the card matches; unlike onPost it
     * accepts several matches.
     */
    private fun waitPost(post: String, m: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(inPost(post, m)).fetchSemanticsNodes().isNotEmpty() }

    /** A post by another member, with no likes, reactions or comments yet. */
    private fun otherPost(text: String, tips: Boolean = false): Pair<LoginResponse, String> {
        // A new member each call, so the post starts with no likes, reactions or comments of
        // anyone else's.
        val other = TestServer.register("Poster").first
        val api = TestServer.client(other.token)
        // The author's tips switch is turned on before the post exists, for the test that tips the
        // author from the card.
        if (tips) runBlocking { api.patchMe(ProfilePatch(tips_enabled = true)) }
        // Returns the author's login with the new post's id; the !! fails the test if the server
        // answers without a post_id.
        return other to runBlocking { api.createPost(text) }.post_id!!
    }

    /**
     * Looks through the first 100 feed posts as seen by [token] and returns null when the post is
     * not among them, which keeps the waitUntil loops below polling. The viewer matters:
     * my_reactions is that viewer's own list.
     */
    private fun serverPost(token: String, id: String): FeedPost? =
        runBlocking { TestServer.client(token).feed(100) }.posts.orEmpty().firstOrNull { it.id == id }

    @Test
    fun feedShowsPostsAndRefreshes() {
        tab("Feed")
        // A Like button shows once the feed has loaded at least one post.
        waitForDescription("Like")
        val later = "Fresh from the oven ${System.nanoTime()}"
        otherPost(later)
        // A post created after the feed loaded stays off screen until Refresh, so the list is not
        // updated live.
        assertTrue(compose.onAllNodes(hasText(later)).fetchSemanticsNodes().isEmpty())
        click("Refresh")
        waitForText(later)
        // A seed post with every part: author, extras, photo, reactions, likes and recent comments,
        // counted as the server counts them now.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(sunrise))
        // The expected counts are read back rather than fixed, because other tests may have liked,
        // reacted to or commented on this seed post. The !! fails the test if the server sends no
        // posts.
        val p = runBlocking { TestServer.client(token).feed(100) }.posts!!.first { it.content == sunrise }
        // The newest recent comment, whose author and text the card must show.
        val comment = p.recent_comments!!.last()
        // Each matcher goes through onPost, so each must match exactly one node on the card.
        // Reactions render as emoji and count, so an entry of 🔥 to 2 expects the text "🔥 2".
        listOf(
            hasText("Ana"), hasContentDescription("Verified"), hasText("feeling grateful · at Lisbon"),
            hasContentDescription("Post photo"), hasText("Tip"), hasText("${p.likes_count}"),
            hasText("${p.comments_count} comments"), hasText(comment.author_name!!), hasText(comment.content),
        ).plus(p.reactions!!.map { (emoji, n) -> hasText("$emoji $n") }).forEach { onPost(sunrise, it).assertExists() }
    }

    @Test
    fun writeAPostThenDeleteIt() {
        tab("Feed")
        waitForDescription("Like")
        // Post stays disabled while the field is empty.
        compose.onNodeWithText("Post").assertIsNotEnabled()
        val text = "My first post ${System.nanoTime()}"
        compose.onNodeWithText("Share something").performTextInput(text)
        click("Post")
        // Only one's own post offers Delete.
        waitPost(text, hasContentDescription("Delete post"))
        // Among the nodes composed at this moment, only the new post carries Delete.
        assertEquals(1, compose.onAllNodesWithContentDescription("Delete post").fetchSemanticsNodes().size)
        onPost(text, hasContentDescription("Delete post")).performClick()
        waitGone(text)
        // Checks that the deletion reached the server and did not only drop the post from the
        // list.
        assertTrue(runBlocking { TestServer.client(token).feed(100) }.posts.orEmpty().none { it.content == text })
    }

    @Test
    fun aPhotoFromThePickerIsPostedAndServedBack() {
        tab("Feed")
        waitForDescription("Like")
        clickDescription("Attach a photo")
        // Answer the system photo picker the app started with one picked image.
        val bytes = ByteArray(300) { (it * 7).toByte() }
        val picked = Uri.parse("content://com.pelsavia.test.photos/photo/1")
        val activity = shadowOf(compose.activity)
        // The stream is registered before the result is delivered, so the app's read of the URI
        // finds it.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(bytes))
        // nextStartedActivityForResult takes the picker intent the app started, and that intent is
        // answered with RESULT_OK and the picked URI.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitForDescription("Attached photo")
        val text = "Look at this ${System.nanoTime()}"
        compose.onNodeWithText("Share something").performTextInput(text)
        click("Post")
        waitPost(text, hasContentDescription("Post photo"))
        val post = runBlocking { TestServer.client(token).feed(100) }.posts.orEmpty().first { it.content == text }
        // single() fails if the post has no image or more than one.
        val url = post.images().single()
        // The image must be served from under the media base that Media.resolve builds.
        assertTrue(url.startsWith(Media.resolve("/")!!))
        // A bare OkHttpClient with no session fetches the image directly.
        val served = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
    }

    @Test
    fun likeUnlikeAndReact() {
        val text = "Like me ${System.nanoTime()}"
        val (other, id) = otherPost(text)
        tab("Feed")
        waitPost(text, hasContentDescription("Like"))
        onPost(text, hasContentDescription("Like")).performClick()
        waitPost(text, hasContentDescription("Unlike"))
        // The like count on the card moves from 0 to 1.
        onPost(text, hasText("1")).assertExists()
        // Read through the author's token, so the count is the server's and not the liker's local
        // copy.
        compose.waitUntil(10_000) { serverPost(other.token, id)?.likes_count == 1 }
        onPost(text, hasContentDescription("Unlike")).performClick()
        waitPost(text, hasContentDescription("Like"))
        onPost(text, hasText("0")).assertExists()
        compose.waitUntil(10_000) { serverPost(other.token, id)?.likes_count == 0 }
        // An emoji reaction counts on the chip, and tapping it again takes it back.
        onPost(text, hasText("🔥")).performClick()
        waitPost(text, hasText("🔥 1"))
        // Read with this member's own token, since my_reactions lists only the viewer's reactions.
        compose.waitUntil(10_000) { serverPost(token, id)?.my_reactions == listOf("🔥") }
        onPost(text, hasText("🔥 1")).performClick()
        // hasText matches the whole text, so this waits for the chip to show the bare emoji with
        // no count.
        waitPost(text, hasText("🔥"))
        compose.waitUntil(10_000) { serverPost(other.token, id)?.reactions.orEmpty().isEmpty() }
    }

    @Test
    fun openAThreadAndAddAComment() {
        val text = "Talk to me ${System.nanoTime()}"
        val (other, id) = otherPost(text)
        // One existing comment, so the card shows the singular "1 comment".
        runBlocking { TestServer.client(other.token).addComment(id, "First!") }
        tab("Feed")
        waitPost(text, hasText("1 comment"))
        onPost(text, hasText("1 comment")).performClick()
        waitForText("Your comment")
        compose.onNodeWithText("Your comment").performTextInput("Nice one")
        click("Add a comment")
        // The reloaded thread shows the new comment once the field has been emptied.
        compose.waitUntil(10_000) {
            // !hasSetTextAction leaves out the text field, which would also match while it still
            // holds "Nice one".
            compose.onAllNodes(hasText("Nice one") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
        }
        click("Close")
        // The card's count updates once the thread is closed.
        waitPost(text, hasText("2 comments"))
        onPost(text, hasText("Nice one")).assertExists()
        // The server lists the thread oldest first.
        assertEquals(listOf("First!", "Nice one"), runBlocking { TestServer.client(token).postComments(id) }.comments.orEmpty().map { it.content })
    }

    // Robolectric never idles a dialog holding a text field on a screen wider than 320dp
    // (robolectric/robolectric#8460), so this test runs on a narrower one.
    @Test @Config(qualifiers = "w320dp-h891dp")
    fun tipAPostsAuthorWithinRangeAndBalance() {
        val text = "Tips welcome ${System.nanoTime()}"
        // The author accepts tips, so the card offers Tip.
        val (other, _) = otherPost(text, tips = true)
        val name = other.user!!.display_name!!
        tab("Feed")
        waitPost(text, hasText("Tip"))
        onPost(text, hasText("Tip")).performClick()
        waitForText("Tip $name in credits. You have 100 credits.")
        val amount = compose.onNodeWithText("Amount")
        // 600 is above the 500-credit maximum, so the range message shows.
        amount.performTextClearance(); amount.performTextInput("600")
        click("Send tip")
        waitForText("Choose a tip of 1 to 500 credits.")
        // 150 is within range but above the 100-credit balance.
        amount.performTextClearance(); amount.performTextInput("150")
        click("Send tip")
        waitForText("You have 100 credits, so you cannot tip 150.")
        // A preset amount chip.
        click("25")
        click("Send tip")
        waitForText("You tipped $name 25 credits.")
        waitGone("Send a tip")
        // Both members start with 100 credits: 100 − 25 = 75 for the tipper and 100 + 25 = 125 for
        // the author.
        assertEquals(75, runBlocking { TestServer.client(token).me() }.creditsBalance())
        assertEquals(125, runBlocking { TestServer.client(other.token).me() }.creditsBalance())
    }
}
