package com.pelsavia.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelsavia.app.ui.AppViewModel

// PLACEHOLDER
@Composable
fun AuthScreen(vm: AppViewModel) { Text("TODO") }
