/*
 * The Profile tab (completeness, premium badge, an entry to every page), photos
 * (upload through the system picker, move, order tips, delete), editing the details (kept by the
 * server across a restart) and bio ideas, discovery filters, the tips switch, and the account page.
 */
package com.pelsavia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.pelsavia.app.data.ApiClient
import com.pelsavia.app.data.ApiException
import com.pelsavia.app.data.Endpoints
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.stubs.gradientPng
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The activity's one AppViewModel (the same instance MainActivity made). */
internal val AppTest.vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

internal fun AppTest.pick(bytes: ByteArray) = pick(ByteArrayInputStream(bytes))

/** Answers the picker the app just opened with [input], as the system photo picker would. */
internal fun AppTest.pick(input: InputStream) {
    val activity = shadowOf(compose.activity)
    compose.waitUntil(5_000) { activity.peekNextStartedActivityForResult() != null }
    val uri = Uri.parse("content://media.test/picked/${System.nanoTime()}")
    shadowOf(compose.activity.contentResolver).registerInputStream(uri, input)
    activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/**
 * Robolectric loops forever laying out a dialog that holds a text field once the screen is wider
 * than 320dp (robolectric/robolectric#8460), so tests that type into dialogs run at 320dp.
 */
internal const val DIALOG_TYPING = "w320dp-h891dp"

/** Clicks a chip in a sideways row; performScrollTo alone would scroll only the row, not the page. */
internal fun AppTest.clickChip(label: String) {
    compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText(label)))[0].performScrollToNode(hasText(label))
    click(label)
}

/** Opens one of the Profile tab's pages. */
internal fun AppTest.openPage(label: String) {
    tab("Profile")
    click(label)
}

/** The API as this member, to see what the server holds. */
internal fun AppTest.myClient() = TestServer.client(token)

class ProfileTest : AppTest() {
    private fun photoIds() = runBlocking { myClient().photos() }.photos.orEmpty().map { it.id }

    @Test
    fun profileShowsCompletenessAndOpensEveryPage() {
        tab("Profile")
        // Display name, age and gender of nineteen slots.
        waitForText("Profile 15% complete")
        compose.onNodeWithText("16 details left to fill in").assertExists()
        compose.onNodeWithText("No photos yet.").assertExists()
        assertTrue(compose.onAllNodesWithText("Premium").fetchSemanticsNodes().isEmpty())
        // Each entry opens its page, whose own back control returns to the tab.
        mapOf(
            "Account" to "Change email", "Plans" to "Plans and credits", "Credits" to "Earnings ›",
            "Earnings" to "credits you can withdraw", "Events" to "Coming up", "Verification" to "1. Choose a phrase",
            "Support" to "Your tickets", "Diagnostics" to "Check for updates",
        ).forEach { (entry, shown) ->
            click(entry)
            waitForText(shown)
            if (entry == "Earnings") click("←") else clickDescription("Back")
            waitForText("Sign out")
        }
    }

    @Test
    fun photosUploadMoveTipsAndDelete() {
        tab("Profile")
        // Landscape, portrait, square: the order tips put the portrait first.
        listOf(300 to 200, 200 to 300, 250 to 250).forEachIndexed { i, (w, h) ->
            click("Add photo")
            pick(gradientPng("#336699", w, h))
            waitForDescription("Photo ${i + 1}")
        }
        val (a, b, c) = photoIds()
        fun shown() = vm.me.value?.photos.orEmpty().sortedBy { it.order }.map { it.id }
        compose.onAllNodesWithContentDescription("Move earlier")[2].performClick()
        compose.waitUntil(10_000) { shown() == listOf(a, c, b) }
        assertEquals(listOf(a, c, b), photoIds())
        // The ends stay put (the buttons there are disabled; the view model ignores such moves too).
        runBlocking { assertTrue(vm.movePhoto(a, earlier = true).isSuccess && vm.movePhoto(b, earlier = false).isSuccess) }
        assertEquals(listOf(a, c, b), photoIds())
        compose.onAllNodesWithContentDescription("Move later")[0].performClick()
        compose.waitUntil(10_000) { shown() == listOf(c, a, b) }
        assertEquals(listOf(c, a, b), photoIds())

        click("Photo order tips")
        waitForText("1. A sharp portrait shot (200×300) — a good one to lead with.")
        compose.onNodeWithText("Lead with your clearest portrait; the order above puts it first.").assertExists()
        click("Close")
        waitGone("Suggested order")

        compose.onAllNodesWithContentDescription("Delete photo")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Photo 3").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf(a, b), photoIds())
    }

    @Test @Config(qualifiers = DIALOG_TYPING)
    fun editedDetailsAreSavedAndBioIdeasFollowThem() {
        tab("Profile")
        click("Edit profile ›")
        compose.onNodeWithText("Bio").performTextInput("Sunday painter and night owl.")
        compose.onNodeWithText("Location").performTextInput("Porto")
        compose.onNodeWithText("Job title").performTextInput("Baker")
        clickChip("Hiking")
        clickChip("Vegan")
        click("Save")
        waitForText("Profile 42% complete")
        compose.onNodeWithText("Sunday painter and night owl.").assertExists()

        // Bio ideas from the saved details: a first batch as the sheet opens, then in a chosen tone.
        click("Help me write one")
        // Under the test's unconfined effect dispatcher that first reply can land while the sheet is
        // first composed and stay unseen until the sheet recomposes (on a device it resumes on the
        // main thread); editing the interests recomposes it.
        compose.onNodeWithText("Interests").performTextReplacement("Hiking, Coffee")
        waitForText("Baker based in Porto. Into hiking.")
        click("playful")
        compose.onAllNodesWithText("Help me write one").onLast().performClick()
        waitForText("Professional baker, amateur hiking enthusiast. Will judge you (kindly) on your coffee opinions.")
        click("Close")
        waitGone("Bio ideas")

        // A restart: a new view model that knows only what the server sends back.
        compose.activity.viewModelStore.clear()
        (compose.activityRule as ActivityScenarioRule<*>).scenario.recreate()
        tab("Profile")
        waitForText("Sunday painter and night owl.")
        compose.onNodeWithText("Baker").assertExists()
        compose.onNodeWithText("Vegan").assertExists()
    }

    @Test
    fun discoveryFiltersSaveOrShowTheServersObjection() {
        tab("Profile")
        click("Change filters")
        compose.onNodeWithText("Min age").apply { performTextClearance(); performTextInput("40") }
        compose.onNodeWithText("Max age").apply { performTextClearance(); performTextInput("25") }
        click("Verified members only")
        click("Man")
        click("Save filters")
        // Refused: the sheet stays open with the reason.
        waitForText("The minimum age must not be above the maximum age.")
        compose.onNodeWithText("Max age").apply { performTextClearance(); performTextInput("45") }
        click("Save filters")
        waitGone("Who you see")
        waitForText("Ages 40–45 · verified only · 1 filter on")
        val saved = runBlocking { myClient().me() }.preferences!!
        assertEquals(listOf(40, 45, true), listOf(saved.min_age, saved.max_age, saved.verified_only))
        assertEquals(listOf("Man"), saved.preferred_genders)
    }

    @Test
    fun tipsSwitchDecidesWhetherOthersCanTip() {
        val (other, _) = TestServer.register("Fan")
        fun tip() = runCatching { runBlocking { TestServer.client(other.token).tip(me.user!!.id, 5) } }
        tab("Profile")
        fun switchedTo(on: Boolean) = compose.waitUntil(10_000) {
            compose.onNode(isToggleable() and hasText("Tips")).fetchSemanticsNode()
                .config[SemanticsProperties.ToggleableState] == ToggleableState(on)
        }
        // The server's copy is the one other members meet; reselecting the tab reads it back, so a
        // refresh that was already on its way can't leave the switch showing the old value.
        fun saved(on: Boolean) {
            compose.waitUntil(10_000) { runBlocking { myClient().me() }.profile?.tips_enabled == on }
            tab("Profile")
            switchedTo(on)
        }
        switchedTo(false)
        click("Tips")
        saved(true)
        assertTrue(tip().isSuccess)
        click("Tips")
        saved(false)
        assertEquals("tips_disabled", (tip().exceptionOrNull() as ApiException).code)
    }

    @Test @Config(qualifiers = DIALOG_TYPING)
    fun accountChangesEmailAndPasswordThenDeletes() {
        val newEmail = "moved${System.nanoTime()}@example.org"
        openPage("Account")
        waitForText(email)
        compose.onNodeWithText("New email").performTextInput(newEmail)
        compose.onAllNodesWithText("Current password")[0].performTextInput("wrong-one")
        click("Update email")
        // A refusal (403) keeps the session.
        waitForText("That password isn't right.")
        assertEquals(token, app.session.token.value)
        compose.onAllNodesWithText("Current password")[0].apply { performTextClearance(); performTextInput("password1") }
        click("Update email")
        waitForText("Email updated to $newEmail.")
        compose.onNodeWithText(newEmail).assertExists()

        // A second device, signed out by the change; this one stays signed in.
        val api = ApiClient(Endpoints.apiBase) { null }
        val other = TestServer.client(runBlocking { api.login(newEmail, "password1") }.token)
        compose.onAllNodesWithText("Current password")[1].performTextInput("password1")
        compose.onNodeWithText("New password").performTextInput("password2!")
        click("Update password")
        waitForText("Password updated.")
        assertEquals(401, (runCatching { runBlocking { other.me() } }.exceptionOrNull() as ApiException).status)
        fun login() = runCatching { runBlocking { api.login(newEmail, "password2!") } }
        assertTrue(login().isSuccess)

        click("Delete my account")
        compose.onNodeWithText("Password").performTextInput("password2!")
        click("Delete")
        waitForText("Welcome back")
        assertNull(app.session.token.value)
        assertEquals(401, (login().exceptionOrNull() as ApiException).status)
    }
}

/** A seed member with premium (Fatima) sees the badge. */
class PremiumProfileTest : AppTest() {
    override fun member() = runBlocking { ApiClient(Endpoints.apiBase) { null }.login("fatima@pelsavia.example", "password123") } to "fatima@pelsavia.example"

    @Test
    fun premiumMemberSeesTheBadge() {
        tab("Profile")
        waitForText("Fatima")
        waitForText("Premium")
    }
}
