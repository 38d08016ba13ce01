/*
 * Builds the app's main shell: a bottom tab bar plus a content area chosen from four pieces of
 * local state, which are the selected tab, an open page, an open member card and an open match
 * chat. Content precedence is page, then card, then match, then the tab, and the tab bar appears
 * only when none of the first three is set. On first composition it asks the view model for an
 * update check and starts relaying view-model events to the snackbar. A non-null available update
 * shows the update dialog. Tab clicks and back presses only change this local state, plus some
 * reload calls on the view model.
 */
package com.pelsavia.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelsavia.app.BuildConfig
import com.pelsavia.app.data.AppUpdateInfo
import com.pelsavia.app.data.Card
import com.pelsavia.app.data.MatchSummary
import com.pelsavia.app.data.Profile
import com.pelsavia.app.data.ProfilePatch
import com.pelsavia.app.ui.components.CenteredMessage
import com.pelsavia.app.ui.screens.AccountScreen
import com.pelsavia.app.ui.screens.ChatScreen
import com.pelsavia.app.ui.screens.CreditsScreen
import com.pelsavia.app.ui.screens.DiagnosticsScreen
import com.pelsavia.app.ui.screens.DiscoverScreen
import com.pelsavia.app.ui.screens.EarningsScreen
import com.pelsavia.app.ui.screens.EditProfileScreen
import com.pelsavia.app.ui.screens.EventsScreen
import com.pelsavia.app.ui.screens.FeedScreen
import com.pelsavia.app.ui.screens.LikesScreen
import com.pelsavia.app.ui.screens.MatchesScreen
import com.pelsavia.app.ui.screens.MemberProfileScreen
import com.pelsavia.app.ui.screens.PlansScreen
import com.pelsavia.app.ui.screens.ProfileScreen
import com.pelsavia.app.ui.screens.SearchScreen
import com.pelsavia.app.ui.screens.SupportScreen
import com.pelsavia.app.ui.screens.VerificationScreen
import com.pelsavia.app.ui.screens.readAndUploadPhoto
import kotlinx.coroutines.launch

/**
 * List position is the tab number used by selectedTab, the onClick reload switch and the content
 * switch, so reordering entries changes which screen and reload each index triggers.
 */
private val tabs = listOf(
    Tab("Feed", Icons.Filled.DynamicFeed),
    Tab("Discover", Icons.Filled.Explore),
    Tab("Likes", Icons.Filled.Favorite),
    Tab("Matches", Icons.Filled.Forum),
    Tab("Profile", Icons.Filled.Person)
)

/** A bottom-bar entry. */
private data class Tab(val label: String, val icon: ImageVector)

/** Saves the edit page through ProfileSaver and calls [close] once the save has succeeded. */
private suspend fun saveProfileEdit(vm: AppViewModel, patch: ProfilePatch, onDone: (String?) -> Unit, close: () -> Unit) {
    val open = mutableStateOf<Page?>(Page.EditProfile)
    ProfileSaver(vm, patch, onDone, open).run()
    if (open.value == null) close()
}

/** The edit page's photo upload: the Profile tab's readAndUploadPhoto, for [target]'s account. */
@Suppress("UNUSED_PARAMETER")
private fun editProfileUpload(vm: AppViewModel, target: Profile): suspend (Context, Uri, MutableState<Boolean>, MutableState<String?>) -> Unit =
    { context, uri, uploading, error -> readAndUploadPhoto(context, uri, vm, uploading, error) }

@Composable
fun MainScreen(vm: AppViewModel) {
    // Only the tab survives configuration change and recreation; it starts at 1, which is Discover
    // in the tabs list, while page, card and match use plain remember and reset to null.
    var selectedTab by rememberSaveable { mutableIntStateOf(1) }
    var selectedMatch by remember { mutableStateOf<MatchSummary?>(null) }
    var selectedCard by remember { mutableStateOf<Card?>(null) }
    var page by remember { mutableStateOf<Page?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Whenever this is non-null the update dialog is composed, so it stays on screen until the
    // view model clears it.
    val pendingUpdate by vm.availableUpdate.collectAsState()
    // Checks once for a newer version when the screen first appears.
    LaunchedEffect(Unit) { vm.checkForUpdate(BuildConfig.VERSION_CODE) }

    // The collect runs for as long as this composition lives. showSnackbar suspends until the
    // snackbar is dismissed, so events show one at a time, in order.
    LaunchedEffect(Unit) {
        vm.events.collect(EventCollector(snackbarHostState))
    }

    // Both dialog choices end in vm.dismissUpdate; the download path calls it even when the
    // browser launch fails.
    pendingUpdate?.let { update ->
        UpdateDialog(
            info = update,
            currentVersionName = BuildConfig.VERSION_NAME,
            onDownload = {
                runCatching {
                    // runCatching swallows startActivity failures, such as no app able to handle
                    // the URL, so a bad link never crashes the screen.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.apk_url)))
                }
                vm.dismissUpdate()
            },
            onLater = vm::dismissUpdate,
        )
    }

    // System back from a child surface returns to that child's parent (the
    // same place its in-screen back arrow goes) instead of closing the app
    // outright; only back from a top-level tab quits, as the OS normally does.
    BackHandler(enabled = page != null || selectedMatch != null || selectedCard != null) {
        // Clears one layer per press, card first, then match, then page. For example, with a match
        // chat open, back clears the match and forces tab 3 (Matches), the list the chat was
        // opened from.
        when {
            selectedCard != null -> selectedCard = null
            selectedMatch != null -> { selectedMatch = null; selectedTab = 3 }
            else -> page = null
        }
    }

    // The inner padding is applied only to the tab screens and the member card; page screens and
    // the chat are called without it.
    Scaffold(
        bottomBar = {
            if (page == null && selectedMatch == null && selectedCard == null) {
                // Hidden whenever a page, card or match is open, so child surfaces take the full
                // screen and leave only through their own back or system back.
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
                    tabs.forEachIndexed { i, tab ->
                        NavigationBarItem(
                            selected = selectedTab == i,
                            onClick = {
                                selectedTab = i
                                when (i) {
                                    // Selecting a tab, including reselecting the current one,
                                    // reloads its data. Discover (index 1) triggers no reload.
                                    0 -> vm.loadFeed()
                                    2 -> vm.loadLikes(true)
                                    3 -> vm.loadMatches(true)
                                    4 -> vm.refreshMe()
                                }
                            },
                            icon = { Icon(tab.icon, tab.label) },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        val content = Modifier.padding(padding)
        // Delegated state properties cannot be smart-cast, so they are copied into locals to let
        // each branch use a non-null value.
        val openPage = page
        val openMatch = selectedMatch
        val openCard = selectedCard
        // A set page wins even if a card or match is also set, which is why page screens never
        // show the tab bar.
        when {
            openPage != null -> when (openPage) {
                Page.Account -> AccountScreen(vm) { page = null }
                Page.Plans -> PlansScreen(vm) { page = null }
                Page.Diagnostics -> DiagnosticsScreen(vm) { page = null }
                Page.Events -> EventsScreen(vm) { page = null }
                // The second callback replaces Credits with Earnings rather than stacking it, so
                // back from Earnings returns to the tabs, not to Credits.
                Page.Credits -> CreditsScreen(vm, { page = null }, { page = Page.Earnings })
                Page.Earnings -> EarningsScreen(vm) { page = null }
                Page.Verification -> VerificationScreen(vm) { page = null }
                Page.Support -> SupportScreen(vm) { page = null }
                // Picking a result sets selectedCard but leaves page as Search, so the card is
                // drawn here (a set page wins) and back returns to the results.
                Page.Search -> if (openCard != null) MemberProfileScreen(vm, openCard, { selectedCard = null })
                else SearchScreen(vm, { page = null }, { selectedCard = it })
                Page.EditProfile -> {
                    // Collected only while this page is open, so the form appears as soon as a
                    // refreshed profile arrives.
                    val me = vm.me.collectAsState().value
                    val target = me?.profile
                    // With no profile yet, a refresh fires once on entering this branch, and the
                    // Retry button lets the user fire more.
                    if (target == null) {
                        LaunchedEffect(Unit) { vm.refreshMe() }
                        CenteredMessage(
                            "Reading your profile",
                            "The app could not read your profile yet. Retry, or open Diagnostics if this keeps happening."
                        ) {
                            TextButton(onClick = { vm.refreshMe() }) { Text("Retry") }
                        }
                    } else {
                        // Saving runs in the composition's coroutine scope, so leaving MainScreen
                        // cancels an unfinished save. The trailing lambda given to saveProfileEdit
                        // closes the page.
                        EditProfileScreen(
                            initial = target,
                            onBack = { page = null },
                            onSave = { patch, onDone ->
                                scope.launch { saveProfileEdit(vm, patch, onDone) { page = null } }
                            },
                            onUploadPhoto = editProfileUpload(vm, target)
                        )
                    }
                }
            }
            openCard != null -> {
                // Closing the card returns to whatever is underneath, either the Discover tab or
                // the match chat.
                MemberProfileScreen(vm, openCard, { selectedCard = null }, modifier = content)
            }
            openMatch != null -> {
                // A match without profile data still opens, titled "Match" and with null user id
                // and photo. Back lands on the Matches tab, matching the system back handler.
                ChatScreen(
                    vm = vm,
                    matchId = openMatch.match_id,
                    otherName = openMatch.profile?.display_name ?: "Match",
                    otherUserId = openMatch.profile?.user_id,
                    otherPhoto = openMatch.profile?.firstImage(),
                    onBack = { selectedMatch = null; selectedTab = 3 }
                )
            }
            else -> when (selectedTab) {
                // Indices 0 to 3 follow the tabs list; any other value, including 4, falls through
                // to Profile.
                0 -> FeedScreen(vm, content)
                // Opening search sets a page, so Search then takes over the whole screen until it
                // is closed.
                1 -> DiscoverScreen(
                    vm, content,
                    onOpenProfile = { selectedCard = it },
                    onOpenSearch = { page = Page.Search }
                )
                2 -> LikesScreen(vm, content)
                // Choosing a match sets selectedMatch, which takes over the whole screen as a
                // chat.
                3 -> MatchesScreen(vm, { selectedMatch = it }, content)
                else -> ProfileScreen(
                    vm, content,
                    onOpenAccount = { page = Page.Account },
                    onOpenPlans = { page = Page.Plans },
                    onOpenDiagnostics = { page = Page.Diagnostics },
                    onEditProfile = { page = Page.EditProfile },
                    onOpenEvents = { page = Page.Events },
                    onOpenCredits = { page = Page.Credits },
                    onOpenVerification = { page = Page.Verification },
                    onOpenSupport = { page = Page.Support },
                    onOpenEarnings = { page = Page.Earnings }
                )
            }
        }
    }
}

/**
 * Shows the installed version name next to the offered one, optional release notes and install
 * steps. Download and Later both come from the caller, and a tap outside the dialog counts as
 * Later through onDismissRequest.
 */
@Composable
private fun UpdateDialog(
    info: AppUpdateInfo,
    currentVersionName: String,
    onDownload: () -> Unit,
    onLater: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onLater,
        title = { Text("Update available") },
        text = {
            Column {
                Text(
                    "You have version $currentVersionName. Version ${info.versionName} is ready.",
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Notes that are null, empty or only whitespace are skipped together with their
                // spacer, so there is never a blank gap.
                info.notes?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }
                // This spacer always shows, separating the install steps from the version line or
                // the notes.
                Spacer(Modifier.height(8.dp))
                Text(
                    "The download opens in your browser. Tap the file, then tap Install. Your login and data stay.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDownload) { Text("Download") } },
        dismissButton = { TextButton(onClick = onLater) { Text("Later") } },
    )
}
