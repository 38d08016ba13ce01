/*
 * Shows the user's verification status and, when needed, lets them choose a phrase, pick an image
 * or video, and submit it for review through the shared view model. The status comes from
 * vm.verification and the upload spinner from vm.verificationBusy, while the chosen phrase, file
 * bytes, MIME type and error text are kept in remembered local state. The picker callback fills
 * fileBytes and fileMime, and the submit button reads them to build the upload. A successful
 * submit clears the bytes. The phrase and upload steps are hidden once the user is verified or a
 * request is pending.
 */
package com.pelsavia.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.components.ChoiceChip
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.PrimaryButton
import com.pelsavia.app.ui.components.SectionTitle
import com.pelsavia.app.ui.theme.brandViolet
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun VerificationScreen(vm: AppViewModel, onBack: () -> Unit) {
    val response by vm.verification.collectAsState()
    val busy by vm.verificationBusy.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // When the response is null or lists no phrases, three built-in phrases are offered so the
    // chooser is never empty.
    val phrases = response?.phrases.orEmpty().ifEmpty {
        listOf("I am who I say I am", "Today is a beautiful day", "Hello, this is really me")
    }
    // Keyed on phrases, so when the loaded list replaces the fallback list the selection resets to
    // its first entry. The empty-string fallback keeps the submit button disabled through
    // isNotBlank.
    var phrase by remember(phrases) { mutableStateOf(phrases.firstOrNull() ?: "") }
    var fileBytes by remember { mutableStateOf<ByteArray?>(null) }
    // Used as the MIME type until a file is picked.
    var fileMime by remember { mutableStateOf("video/mp4") }
    var error by remember { mutableStateOf<String?>(null) }

    // The Unit key runs the load once, when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadVerification() }

    // A null uri means the picker was dismissed, so any earlier file and error are left as they
    // were.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // When the resolver reports no type, the file is treated as video/mp4, which later gives
        // the mp4 extension.
        val mime = context.contentResolver.getType(uri) ?: "video/mp4"
        // The limit is 25 * 1024 * 1024 = 26,214,400 bytes, and a file of exactly that size is
        // accepted. The stream is read off the main thread and only until it passes the limit, so
        // a longer file is refused without being loaded whole. A thrown exception or a null stream
        // both end up as null and are reported as unreadable.
        val limit = 25 * 1024 * 1024
        scope.launch {
            val bytes = withContext(Dispatchers.IO) {
                runCatching {
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (out.size() <= limit) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                        }
                        out.toByteArray()
                    }
                }.getOrNull()
            }
            when {
                bytes == null -> error = "That file could not be read from your device."
                // On either error the previously chosen file stays selected.
                bytes.size > limit -> error = "That file is larger than 25 MB. Use a shorter clip."
                else -> { fileMime = mime; fileBytes = bytes; error = null }
            }
        }
    }

    val req = response?.request
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 8.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("Verification", style = MaterialTheme.typography.headlineMedium)
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Column(Modifier.padding(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // is_verified wins over any request status, so a verified user whose last
                    // request was rejected still sees "You are verified". Any other status, or no
                    // request, falls to "Not verified yet".
                    val title = when {
                        response?.is_verified == true -> "You are verified"
                        req?.status == "pending" -> "Under review"
                        req?.status == "rejected" -> "Not approved"
                        else -> "Not verified yet"
                    }
                    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = brandViolet, modifier = Modifier.weight(1f))
                    if (response?.is_verified == true) Icon(Icons.Filled.Verified, "Verified", tint = brandViolet)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    when {
                        response?.is_verified == true -> "The verified tick shows on your profile, your posts and your match cards."
                        req?.status == "pending" -> "Your clip is with the team. You will get the tick once it is approved."
                        // req is non-null here because its status just compared equal to
                        // "rejected". A missing rejection reason is replaced with a generic one.
                        req?.status == "rejected" -> "Reason: ${req.rejection_reason ?: "the clip did not match the phrase"}. You can send a new clip below."
                        else -> "Record yourself saying one phrase below. It takes about ten seconds."
                    },
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // The steps appear when there is no request or the request was rejected, so a rejected
        // user can send a new clip.
        if (response?.is_verified != true && req?.status != "pending") {
            Spacer(Modifier.height(20.dp))
            SectionTitle("1. Choose a phrase")
            Spacer(Modifier.height(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                phrases.forEach { p ->
                    ChoiceChip(label = p, selected = phrase == p, onClick = { phrase = p })
                }
            }

            Spacer(Modifier.height(20.dp))
            SectionTitle("2. Record and pick the clip")
            Spacer(Modifier.height(10.dp))
            Text(
                "Use your phone camera to record yourself saying the phrase, then pick that clip here. A photo of you holding a note with the phrase also works.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(Modifier.padding(16.dp)) {
                    // Size is shown by integer division, so 1,500,000 bytes shows as 1464 KB.
                    Text(
                        if (fileBytes == null) "No clip chosen yet" else "Clip ready · ${(fileBytes?.size ?: 0) / 1024} KB",
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (fileBytes == null) MaterialTheme.colorScheme.onSurfaceVariant else brandViolet,
                    )
                    Spacer(Modifier.height(10.dp))
                    PrimaryButton(
                        label = if (fileBytes == null) "Choose a clip or photo" else "Choose a different file",
                        onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                    )
                }
            }

            // The banner carries both picker errors and messages returned by a failed submit.
            error?.let { Spacer(Modifier.height(12.dp)); ErrorBanner(it) }

            Spacer(Modifier.height(16.dp))
            // busy shows loading while the upload runs.
            PrimaryButton(
                label = "Submit for review",
                enabled = fileBytes != null && phrase.isNotBlank(),
                loading = busy,
                onClick = {
                    val bytes = fileBytes ?: return@PrimaryButton
                    val ext = when {
                        // The extension is chosen by substring match on the MIME type, checked in
                        // this order. For example, video/quicktime gives mov, and anything
                        // unmatched, such as image/jpeg or image/heic, becomes jpg.
                        fileMime.contains("mp4") -> "mp4"
                        fileMime.contains("webm") -> "webm"
                        fileMime.contains("quicktime") || fileMime.contains("mov") -> "mov"
                        fileMime.contains("png") -> "png"
                        fileMime.contains("webp") -> "webp"
                        else -> "jpg"
                    }
                    scope.launch {
                        // The callback receives null on success and a message on failure. Success
                        // clears the error and the bytes, which disables submit until a new file
                        // is picked. Failure shows the message and keeps the bytes so the user can
                        // retry.
                        vm.submitVerification(phrase, bytes, "verification.$ext", fileMime) { msg ->
                            error = msg
                            if (msg == null) fileBytes = null
                        }
                    }
                },
            )
        }

        Spacer(Modifier.height(20.dp))
        // This notice is shown in every state, including after verification.
        Text(
            "Photos and clips are stored on app-host.example and are only used to check that the profile is real.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(32.dp))
    }
}
