/*
 * Launch, sign in, register, sign out, and a rejected session returning to sign-in.
 */
package com.pelsavia.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The tests in this class start from AppTest built with signedIn = false, and each one expects the
 * sign-in screen first.
 */
class SignedOutTest : AppTest(signedIn = false) {
    @Test
    fun launchWithoutTokenShowsSignIn() {
        waitForText("Sign in")
        compose.onNodeWithText("Welcome back").assertExists()
    }

    @Test
    fun signInChecksFieldsThenOpensTheApp() {
        // Pressing "Sign in" with both fields still empty must give the field check before
        // anything is typed; the same button is pressed again once the email and password are in.
        click("Sign in")
        waitForText("Enter your email and password.")
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput("password1")
        click("Sign in")
        // Both the Discover tab and the Profile tab are awaited, so the test proves the whole
        // signed-in screen opened and not just one label.
        waitForText("Discover")
        waitForText("Profile")
    }

    @Test
    fun registerSignsTheNewMemberIn() {
        click("New here? Create an account")
        // The nanoTime suffix gives each run an address it has not used before, so registration is
        // not refused for a taken email.
        compose.onNodeWithText("Email").performTextInput("new${System.nanoTime()}@example.org")
        // "short" has 5 characters, under the 8 the form asks for, so this first attempt must be
        // refused with the validation text.
        compose.onNodeWithText("Password").performTextInput("short")
        click("Create account")
        waitForText("Use a valid email and a password of at least 8 characters.")
        // performTextInput adds to what is already in the field, so the password becomes
        // "shortenough-now", which has 15 characters.
        compose.onNodeWithText("Password").performTextInput("enough-now")
        compose.onNodeWithText("Display name").performTextInput("Nova")
        // An age of 17 passes the form check but gets the 18+ refusal below.
        compose.onNodeWithText("Age").performTextInput("17")
        click("Woman")
        click("Create account")
        waitForText("PelsaVia is 18+.")
        // The field is cleared first because typing "29" onto "17" would give "1729".
        compose.onNodeWithText("Age").apply { performTextClearance(); performTextInput("29") }
        click("Create account")
        waitForText("Discover")
    }
}

/**
 * With AppTest's default, the app starts with a token already stored.
 */
class SignedInTest : AppTest() {
    @Test
    fun storedTokenRestoresTheSession() {
        waitForText("Discover")
        // An empty node list shows that no "Sign in" text exists anywhere on screen.
        compose.onAllNodesWithText("Sign in").fetchSemanticsNodes().let { assert(it.isEmpty()) }
    }

    @Test
    fun signOutAsksThenReturnsToSignIn() {
        tab("Profile")
        click("Sign out")
        waitForText("Sign out?")
        // Once the dialog is open, two nodes read "Sign out": the profile button and the dialog's
        // button. Index 1 takes the second match as the confirm.
        compose.onAllNodesWithText("Sign out")[1].performClick()
        waitForText("Welcome back")
        // The token must be gone as well as the screen, or the next launch would restore the
        // session.
        assertNull(app.session.token.value)
    }

    @Test
    fun aRejectedTokenReturnsToSignIn() {
        waitForText("Discover")
        // The server forgets the session (as after a sign-out elsewhere); the next call gets a 401.
        runBlocking { TestServer.client(token).logout() }
        // Opening Matches makes a call with the token the server no longer knows.
        tab("Matches")
        waitForText("Welcome back")
        assertNull(app.session.token.value)
    }
}
