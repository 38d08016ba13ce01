/*
 * Hosts the Compose UI and chooses the top-level screen from the authentication state. The
 * activity draws edge to edge, then wraps everything in the app theme and a full-size surface.
 * FluffyRoot builds the view model from the application's repo and session and observes its auth
 * flow. Each change swaps between a loading box, the sign-in screen and the main screen, with the
 * same view model passed on.
 */
package com.pelsavia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.AuthState
import com.pelsavia.app.ui.MainScreen
import com.pelsavia.app.ui.components.LoadingBox
import com.pelsavia.app.ui.screens.AuthScreen
import com.pelsavia.app.ui.theme.FluffyTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content is laid out edge to edge from its first frame.
        enableEdgeToEdge()
        setContent {
            FluffyTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    FluffyRoot()
                }
            }
        }
    }

    @Composable
    private fun FluffyRoot() {
        // Throws a ClassCastException unless the manifest's application class is PelsaViaApp.
        val app = application as PelsaViaApp
        // The factory runs only when no view model exists yet in this activity's store, so
        // rotation keeps the same instance and its state.
        val vm: AppViewModel = viewModel(
            factory = viewModelFactory {
                initializer { AppViewModel(app.repo, app.session) }
            }
        )
        // Each new auth value recomposes this function and re-runs the branch below.
        val state by vm.auth.collectAsState()
        // Booting shows only a spinner, so no screen reads account data before the session is
        // resolved.
        when (state) {
            is AuthState.Booting -> LoadingBox()
            is AuthState.SignedOut -> AuthScreen(vm)
            is AuthState.SignedIn -> MainScreen(vm)
        }
    }
}
