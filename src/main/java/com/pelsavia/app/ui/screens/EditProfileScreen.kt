package com.pelsavia.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelsavia.app.data.Profile
import com.pelsavia.app.data.ProfilePatch

// PLACEHOLDER
@Composable
fun EditProfileScreen(
    initial: Profile,
    onBack: () -> Unit,
    onSave: (ProfilePatch, (String?) -> Unit) -> Unit,
    onUploadPhotoBytes: suspend (Context, Uri, MutableState<Boolean>, MutableState<String?>) -> Unit,
) { Text("TODO") }
