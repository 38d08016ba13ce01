/*
 * The Matches list and opening a chat; the chat itself (messages, send, mark read,
 * reactions, ice breakers); report, block and unmatch from the chat's menu. The fresh member is
 * liked by the seed members Ana, Carla and Hana, so liking one back makes a match.
 */
package com.pelsavia.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.pelsavia.app.data.ApiClient
import com.pelsavia.app.data.Endpoints
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatTest : AppTest() {
    private val api get() = TestServer.client(token)

    /** Likes back the seed member [name] (who liked every newcomer) and returns the match id. */
    private fun matchWith(name: String): String = runBlocking {
        api.swipe(api.likes().likes.orEmpty().first { it.display_name == name }.user_id, "like")
    }.match_id!!

    /** The seed member [key] signed in through the API. */
    private fun seedClient(key: String) =
        TestServer.client(runBlocking { ApiClient(Endpoints.apiBase) { null }.login("$key@pelsavia.example", "password123") }.token)

    private fun shownMessage(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun matchesListOpensAChat() {
        matchWith("Ana")
        tab("Matches")
        waitForText("New match — say hello")
        click("Ana")
        waitForText("Say hello to Ana, or try an ice breaker.")
        clickDescription("Back")
        waitForText("New match — say hello")
    }

    @Test
    fun chatShowsSendsMarksReadReactsAndOffersIceBreakers() {
        val matchId = matchWith("Ana")
        val ana = seedClient("ana")
        runBlocking { ana.sendMessage(matchId, "Olá! Coffee tomorrow?") }
        tab("Matches")
        waitForText("Olá! Coffee tomorrow?")
        compose.onNodeWithText("1").assertExists()
        click("Ana")
        // Opening the chat marks Ana's message read: back on Matches its unread count is gone.
        waitForDescription("More options")
        clickDescription("Back")
        waitForText("Olá! Coffee tomorrow?")
        waitGone("1")
        click("Ana")
        compose.onNodeWithText("Message").performTextInput("Yes! Where?")
        clickDescription("Send")
        shownMessage("Yes! Where?")
        assertEquals(
            listOf("Olá! Coffee tomorrow?", "Yes! Where?"),
            runBlocking { ana.messages(matchId) }.messages.orEmpty().map { it.content },
        )
        // A tap on a message reacts to it.
        click("Olá! Coffee tomorrow?")
        waitForText("React to this message")
        click("😂")
        waitForText("😂 1")
        compose.waitUntil(10_000) {
            runBlocking { ana.messages(matchId) }.messages.orEmpty().first().reactions.orEmpty().map { it.emoji to it.count } == listOf("😂" to 1)
        }
        // An ice breaker only fills the message field.
        val anaId = runBlocking { api.matches() }.matches!!.first { it.match_id == matchId }.profile!!.user_id
        val first = runBlocking { api.icebreakers(anaId) }.icebreakers!!.first().text
        clickDescription("Ice breakers")
        click(first)
        waitGone("Ice breakers")
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText(first)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(2, runBlocking { ana.messages(matchId) }.messages.orEmpty().size)
    }

    @Test
    fun reportBlockAndUnmatchFromTheChatMenu() {
        listOf("Ana", "Carla", "Hana").forEach(::matchWith)
        tab("Matches")
        waitForText("Hana")
        // Report: the server's reasons, then a thank-you.
        click("Ana")
        clickDescription("More options")
        click("Report")
        waitForText("Report Ana")
        listOf("Fake profile or scam", "Harassment or hate", "Looks under 18", "Something else").forEach(::waitForText)
        click("Spam or advertising")
        waitForText("Thanks — our team will review that profile.")
        clickDescription("Back")
        // Block and unmatch both return to Matches without that member.
        click("Carla")
        clickDescription("More options")
        click("Block")
        waitForText("Block Carla?")
        click("Block")
        waitGone("Carla")
        click("Hana")
        clickDescription("More options")
        click("Unmatch")
        waitForText("Unmatch Hana?")
        click("Unmatch")
        waitGone("Hana")
        waitForText("Ana")
        assertEquals(listOf("Ana"), runBlocking { api.matches() }.matches.orEmpty().map { it.profile?.display_name })
    }
}
