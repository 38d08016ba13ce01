/*
 * The pages behind the Profile tab — plans and boost, credits and spending them,
 * earnings with a withdrawal request, events, verification, support, diagnostics — and the app
 * update check at start and on demand.
 */
package com.pelsavia.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelsavia.app.data.ProfilePatch
import com.pelsavia.stubs.gradientPng
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each test opens one Profile page with openPage and waits for what that page shows after its
 * server calls; most start from a new member with 100 credits.
 */
class PagesTest : AppTest() {
    /**
     * Checks only the nodes present at this moment and does not wait, so it is used only after a
     * wait has settled the screen.
     */
    private fun absent(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    @Test
    fun plansShowStatusAndBoostSpendsCredits() {
        openPage("Plans")
        waitForText("You're on the free tier")
        // A new member starts with 100 credits and 10 likes.
        waitForText("Credits: 100 · Likes left today: 10")
        waitForText("Premium yearly")
        click("Boost me now")
        waitForText("Boost active — you're at the top of the deck for 30 minutes.")
        waitForText("Boost running")
        // The boost costs 30 credits: 100 − 30 = 70.
        waitForText("Credits: 70", substring = true)
    }

    @Test
    fun creditsShowBalanceCostsPackagesAndSpend() {
        openPage("Credits")
        waitForText("100")
        compose.onNodeWithText("Super like").assertExists()
        compose.onNodeWithText("30 credits").assertExists()
        compose.onNodeWithText("Popular ★").assertExists()
        compose.onNodeWithText("300 · $11.99").assertExists()
        compose.onNodeWithText("Credits are bought on the PelsaVia website; the app takes no payments.").assertExists()
        // The first cost is the super like (5 credits).
        compose.onAllNodesWithText("Use")[0].performClick()
        waitForText("One more super like for today.")
        // 100 − 5 = 95.
        waitForText("95")
        click("Earnings ›")
        waitForText("credits you can withdraw")
    }

    @Test @Config(qualifiers = DIALOG_TYPING)
    fun earningsFromTipsAndAWithdrawalRequest() {
        // Tips are turned on first; otherwise the server refuses the payers' tips.
        runBlocking { myClient().patchMe(ProfilePatch(tips_enabled = true)) }
        // Two new members tip 100 and 60 credits, so earnings come to 160.
        val payers = listOf(100, 60).map { amount ->
            TestServer.register("Payer").first.also { runBlocking { TestServer.client(it.token).tip(me.user!!.id, amount) } }
        }
        openPage("Earnings")
        waitForText("160")
        // 160 credits at $16.00 is 10 credits to the dollar, the same rate as $12.00 for 120
        // below.
        compose.onNodeWithText("About $16.00 at the site's rate.").assertExists()
        compose.onNodeWithText("Tip from ${payers[0].user!!.display_name}").assertExists()
        // This row is the second payer's tip of 60.
        compose.onNodeWithText("+60").assertExists()

        click("Request a withdrawal")
        // Clears the Credits field, types [credits], sends the request and waits for [problem].
        fun ask(credits: String, problem: String) {
            compose.onNodeWithText("Credits").apply { performTextClearance(); performTextInput(credits) }
            click("Request")
            waitForText(problem)
        }
        // 50 is below the 100-credit minimum, 200 is above the 160 on hand, and 120 is allowed but
        // the bank transfer still needs account details.
        ask("50", "The smallest withdrawal is 100 credits.")
        ask("200", "You can withdraw up to 160 credits right now.")
        click("Bank transfer")
        ask("120", "Enter the bank account details to pay.")
        compose.onNodeWithText("Bank account details").performTextInput("PT50 0002 0123")
        click("Request")
        waitGone("Withdraw credits")
        waitForText("Bank transfer · in review")
        waitForText("$12.00 (120 credits)")
        // 160 − 120 = 40 credits remain.
        waitForText("40")
    }

    @Test @Config(qualifiers = DIALOG_TYPING)
    fun eventsFilterRsvpAndSubmit() {
        openPage("Events")
        waitForText("Sunset walk in Alfama")
        click("Online")
        // The Online filter drops the in-person walk.
        waitGone("Sunset walk in Alfama")
        waitForText("Online speed dating")
        click("In person")
        // The in-person list lands before the city search is sent, so the two replies can't cross.
        waitForText("Gallery night")
        compose.onNodeWithText("City").performTextInput("Porto")
        // The city search runs on top of the In person filter, so the online event goes away as
        // well.
        click("Search")
        waitGone("Online speed dating")
        waitForText("Cooking class: petiscos")
        waitGone("Gallery night")

        click("RSVP")
        waitForText("Cancel RSVP")
        // The RSVP raises the count from 2 to 3.
        waitForText("3 people going")
        // The reload keeps the filter.
        assertTrue(absent("Gallery night") && absent("Online speed dating"))
        click("Cancel RSVP")
        waitForText("2 people going")
        waitForText("RSVP")

        click("Submit an event")
        click("Send")
        // Sending an empty form shows this message rather than closing the dialog.
        waitForText("Add an event name and a date.")
        compose.onNodeWithText("Event name").performTextInput("Picnic in the park")
        compose.onNodeWithText("Date and time").performTextInput("2031-06-01 12:00")
        // "City" also labels the page's search field; the dialog's field is the last match.
        compose.onAllNodesWithText("City").onLast().performTextInput("Porto")
        click("Send")
        // The dialog closed once the event was accepted.
        waitGone("Event name")
        waitForText("Thanks! \"Picnic in the park\" is with our team", substring = true)
    }

    @Test
    fun verificationSendsAPickedClipForReview() {
        openPage("Verification")
        waitForText("Not verified yet")
        click("Blue skies and good coffee")
        compose.onNodeWithText("Submit for review").assertIsNotEnabled()
        // A 300 MB clip is refused by its size, read no further than just past the 25 MB limit.
        var read = 0L
        click("Choose a clip or photo")
        // Returns zero bytes until 300 MiB (300L shl 20) have been read, then -1; read counts
        // every byte taken.
        pick(object : InputStream() { override fun read() = if (read < 300L shl 20) { read++; 0 } else -1 })
        waitForText("That file is larger than 25 MB. Use a shorter clip.")
        // The app must stop reading before 26 MiB, just past the 25 MB limit.
        assertTrue("read $read bytes", read < 26L shl 20)
        click("Choose a clip or photo")
        // A 400×600 image is small enough and is accepted.
        pick(gradientPng("#aa3366", 400, 600))
        waitForText("Clip ready", substring = true)
        click("Submit for review")
        waitForText("Under review")
        waitForText("Your clip is with the team. You will get the tick once it is approved.")
        // The step list goes away once the clip is under review.
        waitGone("1. Choose a phrase")
    }

    @Test @Config(qualifiers = DIALOG_TYPING)
    fun supportTicketAndReply() {
        openPage("Support")
        waitForText("No tickets yet. Use the button below to write to the team.")
        click("New ticket")
        click("Send")
        waitForText("Add a subject and a description.")
        compose.onNodeWithText("Subject").performTextInput("Photos won't upload")
        click("bug")
        compose.onNodeWithText("What happened?").performTextInput("The spinner never stops.")
        click("Send")
        waitGone("What happened?")
        waitForText("Photos won't upload")
        // The ticket shows its category with the priority.
        waitForText("bug · medium", substring = true)
        click("Reply")
        compose.onNodeWithText("Your reply").performTextInput("It works on Wi-Fi.")
        click("Send reply")
        // The editor closes and the reply shows under the ticket, as the member's.
        waitGone("Send reply")
        // The member's reply is labelled "You".
        waitForText("You")
        compose.onNodeWithText("It works on Wi-Fi.").assertExists()
    }

    @Test
    fun diagnosticsPrettyPrintedRefreshAndUpdateCheck() {
        openPage("Diagnostics")
        // Reads the first Text entry of the node holding the diagnostics dump.
        val dump = { compose.onNodeWithText("requests_served", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text }
        waitForText("\"server\": \"pelsavia-stand-in 1.0\"", substring = true)
        val first = dump()
        // The two-space indents show the JSON is pretty printed.
        assertTrue(first.contains("\n  \"counts\": {\n    \"members\": "))
        click("Refresh")
        // Waits until a refreshed dump differs from the first one, so the page must redraw with
        // the server's new reply.
        compose.waitUntil(10_000) { dump() != first }
        click("Check for updates")
        waitForText("You have the newest version.")
    }
}

/** A release published before the app starts: the dialog after sign-in, and the manual recheck. */
class AppUpdateTest : AppTest() {
    // Published here, before the activity starts and checks; put back afterwards for the other tests.
    override fun member() = TestServer.register().also { TestServer.server.publishUpdate(17, "2.0.0", "/downloads/pelsavia.apk") }

    /**
     * Runs after each test and puts back version 16 (1.9.0) with no download path, so later tests
     * find no newer release.
     */
    @After
    fun restore() = TestServer.server.publishUpdate(16, "1.9.0", "", "The version this build ships as.")

    @Test
    fun updateDialogAtStartAndManualRecheck() {
        // Version 17 was published in member(), before the activity started, so the check at start
        // shows the dialog.
        waitForText("Update available")
        compose.onNodeWithText("You have version 1.9.0. Version 2.0.0 is ready.").assertExists()
        // Later only closes the dialog; a manual check brings the prompt back.
        click("Later")
        waitGone("Update available")
        openPage("Diagnostics")
        click("Check for updates")
        waitForText("Version 2.0.0 is ready. Tap the banner to get it.")
        waitForText("Update available")
        // Download closes the dialog and hands the download address to another activity.
        click("Download")
        waitGone("Update available")
        val opened = shadowOf(compose.activity).nextStartedActivity
        // The relative download path is resolved against the server's origin.
        assertEquals("${TestServer.server.origin}/downloads/pelsavia.apk", opened.data.toString())
    }
}
