/*
 * The signed-out screen: sign in with email and password, or register a new account with display
 * name, age and gender. The mode switch keeps what was typed into the shared fields.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelsavia.app.data.friendlyMessage
import com.pelsavia.app.ui.AppViewModel
import com.pelsavia.app.ui.components.BrandTextField
import com.pelsavia.app.ui.components.ChoiceChip
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.PrimaryButton
import com.pelsavia.app.ui.theme.brandViolet
import kotlinx.coroutines.launch

@Composable
fun AuthScreen(vm: AppViewModel) {
    var mode by rememberSaveable { mutableStateOf(AuthMode.Login) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    var age by rememberSaveable { mutableStateOf("") }
    var gender by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun submit() {
        error = null
        busy = true
        scope.launch {
            // A blank or unparsable age goes through as 0, so the view model's own 18+ check
            // answers it.
            val result = if (mode == AuthMode.Login) vm.login(email.trim(), password)
            else vm.register(email.trim(), password, displayName, age.trim().toIntOrNull() ?: 0, gender)
            busy = false
            // The view model's input checks are written for the user, so they show as they are;
            // anything else goes through friendlyMessage.
            result.onFailure { error = if (it is IllegalArgumentException) it.message else it.friendlyMessage() }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("PelsaVia", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold, color = brandViolet)
        Text(
            if (mode == AuthMode.Login) "Welcome back" else "Create your account",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        BrandTextField(email, { email = it }, "Email", keyboardType = KeyboardType.Email)
        BrandTextField(password, { password = it }, "Password", keyboardType = KeyboardType.Password, visual = PasswordVisualTransformation())
        if (mode == AuthMode.Register) {
            BrandTextField(displayName, { displayName = it }, "Display name")
            BrandTextField(age, { age = it.filter(Char::isDigit).take(3) }, "Age", keyboardType = KeyboardType.Number)
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Gender", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                ProfileOptions.genders.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { g -> ChoiceChip(g, gender == g) { gender = g } }
                    }
                }
            }
        }
        error?.let { ErrorBanner(it) }
        PrimaryButton(
            if (mode == AuthMode.Login) "Sign in" else "Create account",
            onClick = ::submit,
            modifier = Modifier.fillMaxWidth(),
            loading = busy,
        )
        TextButton(onClick = {
            mode = if (mode == AuthMode.Login) AuthMode.Register else AuthMode.Login
            error = null
        }) {
            Text(if (mode == AuthMode.Login) "New here? Create an account" else "Have an account? Sign in", color = brandViolet)
        }
    }
}
