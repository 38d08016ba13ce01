package com.pelsavia.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelsavia.app.data.Card
import com.pelsavia.app.ui.AppViewModel

// PLACEHOLDER
@Composable
fun SearchScreen(vm: AppViewModel, onBack: () -> Unit, onOpenCard: (Card) -> Unit) { Text("TODO") }
