package com.pelsavia.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelsavia.app.ui.AppViewModel

// PLACEHOLDER
@Composable
fun FeedScreen(vm: AppViewModel, modifier: Modifier = Modifier) { Text("TODO") }

@Composable
fun PostCard(post: com.pelsavia.app.data.FeedPost, isMine: Boolean, onLike: () -> Unit, onReact: (String) -> Unit, onComments: () -> Unit, onTip: (() -> Unit)?, onDelete: () -> Unit) { Text("TODO") }
