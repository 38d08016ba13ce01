/*
 * The server's diagnostics, pretty-printed, with Refresh; and the manual update check, whose
 * progress and outcome come back as the view model's update notice.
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.pelsavia.app.BuildConfig
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.LoadingBox
import com.pelsavia.app.ui.components.PrimaryButton
import com.pelsavia.app.ui.components.SectionTitle

/**
 * The view model owns all the state here. This screen only collects its flows and triggers loads;
 * it keeps nothing of its own.
 */
@Composable
fun DiagnosticsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val text by vm.diagnostics.collectAsState()
    val loading by vm.diagnosticsLoading.collectAsState()
    val error by vm.diagnosticsError.collectAsState()
    val updateNotice by vm.updateNotice.collectAsState()

    // The load on entry is unforced. Refresh and the banner's retry pass force = true.
    LaunchedEffect(Unit) { vm.loadDiagnostics() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = diagnosticsBackIcon)
            Text("Diagnostics", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            // Refresh is disabled while diagnosticsLoading is true, so taps during a fetch cannot
            // queue another forced load.
            TextButton(onClick = { vm.loadDiagnostics(force = true) }, enabled = !loading, content = diagnosticsRefreshLabel)
        }

        SectionTitle("App version")
        // The version name and code come from the build's generated BuildConfig, e.g. "PelsaVia
        // 1.4 (14)".
        Text("PelsaVia ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(8.dp))
        // This passes this build's version code with force = true. The outcome arrives through
        // updateNotice, shown just below, not through a callback.
        PrimaryButton("Check for updates", { vm.checkForUpdate(BuildConfig.VERSION_CODE, force = true) })
        updateNotice?.let { Spacer(Modifier.height(6.dp)); Text(it, style = MaterialTheme.typography.bodyMedium) }

        Spacer(Modifier.height(20.dp))
        SectionTitle("Server")
        Spacer(Modifier.height(8.dp))
        error?.let { ErrorBanner(it, onRetry = { vm.loadDiagnostics(force = true) }); Spacer(Modifier.height(10.dp)) }
        when {
            // The spinner shows only before any text has arrived. During a refresh the previous
            // text stays on screen. With neither loading nor text, only the banner, if any,
            // appears.
            loading && text == null -> LoadingBox(Modifier.fillMaxWidth().height(160.dp))
            text != null -> Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                // text is a delegated property, so the null check above cannot smart-cast it;
                // hence the !!. The monospace font keeps the pretty-printed indentation aligned.
                Text(text!!, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(12.dp))
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
