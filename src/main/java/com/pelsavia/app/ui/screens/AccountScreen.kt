/*
 * Renders a scrolling account page whose three forms keep their own input fields in remembered
 * Compose state. Each form submits through an AppViewModel suspend call launched on the
 * composition's coroutine scope. All actions share one busy flag and one notice/error pair, so
 * every request shows its outcome in the same spot below the password form. Each call returns a
 * Kotlin Result: success clears that form's fields, and failure is turned into text by
 * friendlyMessage. Deletion takes two steps: a text button opens a confirmation dialog, which
 * collects the password and calls deleteAccount.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelsavia.app.data.friendlyMessage
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.components.BrandTextField
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.PrimaryButton
import com.pelsavia.app.ui.components.SectionTitle
import kotlinx.coroutines.launch

// Account settings: change the email and the password, and close the account.
// Each change takes the user's current password.
@Composable
fun AccountScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Recomposes whenever vm.me emits; the value may be null, so every read below goes through
    // safe calls.
    val me by vm.me.collectAsState()
    // Coroutines launched from clicks belong to this composition and are cancelled if the screen
    // leaves it, along with the state they would update.
    val scope = rememberCoroutineScope()

    // Each form keeps its own fields, so typing in one never touches another; plain remember keeps
    // them across recomposition but not across activity recreation.
    var newEmail by remember { mutableStateOf("") }
    var emailPassword by remember { mutableStateOf("") }

    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }

    var confirmDelete by remember { mutableStateOf(false) }
    var deletePassword by remember { mutableStateOf("") }

    // One flag shared by every action; it is passed as loading to both update buttons, so a
    // request from either form shows on both.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Notice and error are cleared together when an update starts, so after it finishes only the
    // one matching its outcome is set.
    var notice by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
    ) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("Account", style = MaterialTheme.typography.headlineMedium)
        }
        // Falls back to the placeholder when me, its user, or the email is null.
        Text(me?.user?.email ?: "No email on file",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)

        Spacer(Modifier.height(24.dp))
        SectionTitle("Change email")
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(16.dp)) {
                BrandTextField(newEmail, { newEmail = it }, "New email",
                    keyboardType = KeyboardType.Email)
                Spacer(Modifier.height(12.dp))
                BrandTextField(emailPassword, { emailPassword = it }, "Current password",
                    visual = PasswordVisualTransformation())
                Spacer(Modifier.height(14.dp))
                PrimaryButton("Update email", {
                    // Messages are reset before launching so a stale result is not shown next to
                    // the new request.
                    busy = true; error = null; notice = null
                    scope.launch {
                        vm.changeEmail(newEmail.trim(), emailPassword)
                            .onSuccess { notice = "Email updated to $it."; newEmail = ""; emailPassword = "" }
                            .onFailure { error = it.friendlyMessage() }
                        // Runs after either callback, so busy drops back to false whether the call
                        // succeeded or failed.
                        busy = false
                    }
                }, loading = busy)
            }
        }

        Spacer(Modifier.height(24.dp))
        SectionTitle("Change password")
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(16.dp)) {
                BrandTextField(currentPassword, { currentPassword = it }, "Current password",
                    visual = PasswordVisualTransformation())
                Spacer(Modifier.height(12.dp))
                BrandTextField(newPassword, { newPassword = it }, "New password",
                    visual = PasswordVisualTransformation())
                Spacer(Modifier.height(6.dp))
                Text("At least 8 characters. Other devices are signed out.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(14.dp))
                PrimaryButton("Update password", {
                    busy = true; error = null; notice = null
                    scope.launch {
                        // Both passwords are sent untrimmed; the 8-character rule in the hint
                        // below is not checked on this screen.
                        vm.changePassword(currentPassword, newPassword)
                            .onSuccess { notice = "Password updated."; currentPassword = ""; newPassword = "" }
                            .onFailure { error = it.friendlyMessage() }
                        busy = false
                    }
                }, loading = busy)
            }
        }

        // Placed after both update forms, so results from either form and from the delete dialog
        // appear in this one spot.
        notice?.let { Spacer(Modifier.height(16.dp));
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge) }
        error?.let { Spacer(Modifier.height(16.dp)); ErrorBanner(it) }

        Spacer(Modifier.height(28.dp))
        SectionTitle("Close account")
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(16.dp)) {
                Text("Deleting your account removes your profile, photos, matches and messages. This cannot be undone.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = { confirmDelete = true }) {
                    // Uses a fixed red instead of a theme color, and matches the dialog's Delete
                    // button.
                    Text("Delete my account", color = Color(0xFFE46A6A))
                }
            }
        }

        Spacer(Modifier.height(32.dp))
    }

    // Declared outside the scrolling Column, so the dialog overlays the page instead of scrolling
    // with it; it stays open while confirmDelete is true.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete your account?") },
            text = {
                Column {
                    Text("This permanently removes your profile, photos and conversations.")
                    Spacer(Modifier.height(12.dp))
                    BrandTextField(deletePassword, { deletePassword = it }, "Password",
                        visual = PasswordVisualTransformation())
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    busy = true; error = null
                    scope.launch {
                        // Both outcomes close the dialog; a failure shows its message in the
                        // page's error banner. deletePassword is never cleared, so reopening the
                        // dialog shows the earlier entry.
                        vm.deleteAccount(deletePassword)
                            .onSuccess { confirmDelete = false }
                            .onFailure { confirmDelete = false; error = it.friendlyMessage() }
                        // Reset after either outcome, matching the update forms.
                        busy = false
                    }
                }) { Text("Delete", color = Color(0xFFE46A6A)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}
