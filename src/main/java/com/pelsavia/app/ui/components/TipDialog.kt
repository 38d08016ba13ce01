/*
 * Shows a tip dialog where a text state holds the typed amount and a parsed integer is derived
 * from it on every recomposition. The preset chips and the text field both write that text and
 * clear any error. Send checks the range and then the balance, and only then calls onSend with a
 * completion callback. That callback either closes the dialog or shows the returned message. While
 * a send is pending, the sending flag blocks dismissal and both buttons.
 */
package com.pelsavia.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Any-amount tip composer. The user either taps a common amount or enters an amount from 1 to 500.
@Composable
fun TipDialog(
    peerName: String,
    balance: Int,
    onDismiss: () -> Unit,
    onSend: (Int, (String?) -> Unit) -> Unit,
) {
    // Starting at "5" makes the 5 chip appear selected when the dialog opens.
    var amountText by remember { mutableStateOf("5") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Empty or unparsable text becomes 0, which fails the 1..500 check, so clearing the field and
    // pressing Send shows the range message.
    val amount = amountText.toIntOrNull() ?: 0
    // Back presses and outside taps are ignored while a send is in flight.
    val dismissAction = remember(onDismiss) {
        {
            if (!sending) {
                onDismiss()
            }
        }
    }
    // Keyed on amount and balance so the captured values stay current; sending and error are state
    // delegates read when the lambda runs.
    val sendAction = remember(amount, balance, onDismiss, onSend) {
        {
            // Range is checked before balance: 600 with a balance of 1000 gets the range message,
            // while 30 with a balance of 20 gets the balance message.
            if (amount in 1..500) {
                if (amount <= balance) {
                    sending = true
                    error = null
                    // A null result means success and dismisses the dialog; any string is shown as
                    // the error and the dialog stays open for a retry.
                    onSend(amount) { result ->
                        sending = false
                        if (result == null) {
                            onDismiss()
                        } else {
                            error = result
                        }
                    }
                } else {
                    error = "You have $balance credits, so you cannot tip $amount."
                }
            } else {
                error = "Choose a tip of 1 to 500 credits."
            }
        }
    }

    AlertDialog(
        modifier = Modifier.fillMaxWidth(),
        onDismissRequest = dismissAction,
        title = { Text("Send a tip", fontWeight = FontWeight.Black) },
        text = {
            Column {
                // Blank names fall back to generic wording, and a balance of exactly 1 uses the
                // singular "credit.".
                Text(
                    "Tip ${peerName.ifBlank { "this member" }} in credits. You have $balance credit${if (balance == 1) "." else "s."}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A chip is highlighted whenever the parsed amount equals it, so typing 10
                    // also selects the 10 chip.
                    listOf(5, 10, 25, 50).forEach { tip ->
                        val selectTip = remember(tip) {
                            {
                                amountText = tip.toString()
                                error = null
                            }
                        }
                        ChoiceChip(
                            label = tip.toString(),
                            selected = amount == tip,
                            onClick = selectTip,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Input is reduced to at most three digits, so "1,250" becomes "125"; values up to
                // 999 can still be entered and are caught by the range check.
                BrandTextField(
                    value = amountText,
                    onValueChange = {
                        amountText = it.filter(Char::isDigit).take(3)
                        error = null
                    },
                    label = "Amount",
                    keyboardType = KeyboardType.Number,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Any amount from 1 to 500.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The banner appears only while error is non-null, and any edit or chip tap clears
                // it.
                error?.let {
                    Spacer(Modifier.height(10.dp))
                    ErrorBanner(it)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = sendAction, enabled = !sending) {
                Text(if (sending) "Sending…" else "Send tip")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !sending) { Text("Cancel", fontWeight = FontWeight.Black) } },
    )
}
