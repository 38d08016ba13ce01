/*
 * The Discover deck (pass, like, super like by button and by drag, a match, out of
 * likes), undo, a member's profile from a card, member search, and the Likes tab's sheet.
 */
package com.pelsavia.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import com.pelsavia.app.data.Card
import com.pelsavia.app.data.Preferences
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.Feed
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.annotation.Config

class DiscoverTest : AppTest() {
    // The member's saved filters narrow the deck to three seed members, Ana, Carla and Hana, who
    // all like every new member; other tests' members (30, no interests) stay out of it.
    override fun member() = TestServer.register().also { (r, _) ->
        runBlocking {
            TestServer.client(r.token).putPreferences(
                Preferences(min_age = 24, max_age = 27, preferred_genders = listOf("Woman"), preferred_interests = listOf("Photography", "Dancing")),
            )
        }
    }

    private val vm get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]
    private fun deck() = (vm.discover.value as? Feed.Loaded)?.items.orEmpty()

    /** The deck's top card once it differs from [after]; the order follows the server's activity sort. */
    private fun top(after: Card? = null): Card {
        compose.waitUntil(10_000) { deck().firstOrNull().let { it != null && it.user_id != after?.user_id } }
        return deck().first()
    }

    /** Spends [n] of today's likes outside the app, as from another phone. */
    private fun spendLikesElsewhere(n: Int) = runBlocking {
        val api = TestServer.client(token)
        repeat(n) { api.swipe(TestServer.register().first.user!!.id, "like") }
    }

    @Test
    fun superLikePassAndLikeByButtonAndDragUntilOutOfLikes() {
        waitForText("10 likes left")
        val first = top()
        clickDescription("Super like")
        waitForText("It's a match with ${first.display_name} 💜")
        waitForText("9 likes left")
        val second = top(after = first)
        compose.onNodeWithContentDescription(second.display_name).performTouchInput { swipeLeft() }
        val third = top(after = second)
        // The server has the drag as a pass, not a like.
        compose.waitUntil(10_000) { runBlocking { TestServer.client(token).passes() }.passes.orEmpty().any { it.user_id == second.user_id } }
        spendLikesElsewhere(9)
        compose.onNodeWithContentDescription(third.display_name).performTouchInput { swipeRight() }
        waitForText("You're out of likes for today. Come back tomorrow or go premium.")
    }

    @Test
    fun undoBringsBackTheLastSwipeAndItsLike() {
        waitForText("10 likes left")
        val first = top()
        clickDescription("Like")
        waitForText("9 likes left")
        // The snackbar covers the Undo button while it shows, as it does for a user.
        val match = "It's a match with ${first.display_name} 💜"
        waitForText(match)
        waitGone(match)
        click("Undo last swipe")
        val back = "${first.display_name} is back in your deck."
        waitForText(back)
        waitForText("10 likes left")
        compose.waitUntil(10_000) { deck().firstOrNull()?.user_id == first.user_id }
        waitGone(back)
        click("Undo last swipe")
        waitForText("There's no swipe to undo.")
    }

    // Robolectric loops forever on a text field in a dialog when the screen is wider than 320 dp
    // (robolectric/robolectric#8460); the tip dialog has one.
    @Config(qualifiers = "w320dp-h891dp")
    @Test
    fun cardOpensTheMemberProfileAndItsTipDialog() {
        val card = top()
        clickDescription(card.display_name)
        waitForText("Details")
        waitForDescription("Photo of ${card.display_name}")
        waitForText(card.job_title!!)
        waitForText(card.interests!!.first())
        waitForText("% match", substring = true)
        click("Send a tip")
        waitForText("Tip ${card.display_name} in credits. You have 100 credits.")
    }

    @Test
    fun searchNeedsTwoCharactersThenOpensAResult() {
        clickDescription("Search")
        waitForText("Type at least two characters to search.")
        val field = compose.onNodeWithText("Search members")
        field.performTextInput("Hana")
        waitForText("Hana, 26")
        field.performTextClearance()
        field.performTextInput("H")
        waitForText("Type at least two characters to search.")
        compose.onAllNodesWithText("Hana, 26").assertCountEquals(0)
        field.performTextInput("ana")
        click("Hana, 26")
        waitForText("Details")
        waitForText("Photographer")
        // Back leaves the card for the results it was opened from.
        clickDescription("Back")
        waitForText("Hana, 26")
    }

    @Test
    fun likesTabLikeBackAndPassFromTheSheet() {
        tab("Likes")
        waitForText("3 people have liked you")
        waitForText("Liked you · 3")
        click("Ana, 27")
        click("Like back")
        waitForText("It's a match with Ana 💜")
        waitForText("Liked you · 2")
        click("Carla, 24")
        click("Not for me")
        waitForText("Liked you · 1")
        // Reselecting the tab reloads: Hana still waits, Ana is among the ones liked.
        compose.onNode(hasText("Likes") and hasClickAction()).performClick()
        waitForText("You liked · 1")
        waitForText("Liked you · 1")
        waitForText("3 people have liked you")
    }
}
