package com.pelsavia.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelsavia.app.data.MatchSummary
import com.pelsavia.app.ui.AppViewModel

// PLACEHOLDER
@Composable
fun MatchesScreen(vm: AppViewModel, onOpen: (MatchSummary) -> Unit, modifier: Modifier = Modifier) { Text("TODO") }
