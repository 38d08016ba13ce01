/*
 * The edit-profile page: a scrolling form over the fields ProfilePatch carries, free text in text
 * fields and fixed answers as ChoiceChips from ProfileOptions, plus "Add photo". The form edits a
 * copy of [initial]; Save turns it into a ProfilePatch and MainScreen does the saving, closing the
 * page on success and handing back the error otherwise.
 */
package com.pelsavia.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelsavia.app.data.Profile
import com.pelsavia.app.data.ProfilePatch
import com.pelsavia.app.ui.components.BrandTextField
import com.pelsavia.app.ui.components.ErrorBanner
import com.pelsavia.app.ui.components.PrimaryButton
import com.pelsavia.app.ui.components.SectionTitle
import kotlinx.coroutines.launch

/**
 * All edits stay in local state until Save, so nothing is sent while typing, and onBack sends
 * nothing. onSave receives the patch plus a callback that must be called with null on success or a
 * message on failure.
 */
@Composable
fun EditProfileScreen(
    initial: Profile,
    onBack: () -> Unit,
    onSave: (ProfilePatch, (String?) -> Unit) -> Unit,
    onUploadPhoto: suspend (Context, Uri, MutableState<Boolean>, MutableState<String?>) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The draft starts as initial and each field replaces it with copy(...). remember has no key
    // here, so a later change to initial does not reset the form while it stays composed.
    var draft by remember { mutableStateOf(initial) }
    // Age is edited as text apart from draft, because Profile.age is a number; a null age starts
    // as an empty field. draft.age is never updated, and Save reads ageText instead.
    var ageText by remember { mutableStateOf(initial.age?.toString().orEmpty()) }
    var saving by remember { mutableStateOf(false) }
    // Plain MutableStates, because onUploadPhoto writes to them; the banner shows upload and
    // save failures alike.
    val uploading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // A cancelled pick returns null and does nothing. Otherwise the upload runs in this screen's
    // coroutine scope, and onUploadPhoto gets the two shared states so it can set the button's
    // loading flag and the banner.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { onUploadPhoto(context, uri, uploading, error) }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsProfileSheetsKt.backIcon)
            Text("Edit profile", style = MaterialTheme.typography.headlineMedium)
        }

        SectionTitle("About you")
        Spacer(Modifier.height(10.dp))
        BrandTextField(draft.display_name, { draft = draft.copy(display_name = it) }, "Display name")
        Spacer(Modifier.height(10.dp))
        BrandTextField(draft.bio.orEmpty(), { draft = draft.copy(bio = it) }, "Bio", singleLine = false, lines = 4)
        Spacer(Modifier.height(10.dp))
        // Non-digits are dropped as text is typed or pasted, so "2a5" becomes "25". The field may
        // still be left empty.
        BrandTextField(ageText, { ageText = it.filter(Char::isDigit) }, "Age", keyboardType = KeyboardType.Number)
        Spacer(Modifier.height(10.dp))
        BrandTextField(draft.location.orEmpty(), { draft = draft.copy(location = it) }, "Location")
        Spacer(Modifier.height(10.dp))
        BrandTextField(draft.job_title.orEmpty(), { draft = draft.copy(job_title = it) }, "Job title")
        Spacer(Modifier.height(10.dp))
        BrandTextField(draft.height.orEmpty(), { draft = draft.copy(height = it) }, "Height")
        Spacer(Modifier.height(10.dp))
        BrandTextField(draft.weight.orEmpty(), { draft = draft.copy(weight = it) }, "Weight")

        // Each row gets a predicate that marks the current choice, plus a setter that stores the
        // tapped value into draft.
        ChoiceRow("Gender", ProfileOptions.genders, { it == draft.gender }) { draft = draft.copy(gender = it) }
        ChoiceRow("Looking for", ProfileOptions.lookingFor, { it == draft.looking_for }) { draft = draft.copy(looking_for = it) }
        ChoiceRow("Orientation", ProfileOptions.orientation, { it == draft.orientation }) { draft = draft.copy(orientation = it) }
        // Interests is the one multi-valued row. Membership is tested against the list, with null
        // treated as empty, and a tap goes through toggled instead of replacing the value.
        ChoiceRow("Interests", ProfileOptions.interests, { it in draft.interests.orEmpty() }) {
            draft = draft.copy(interests = toggled(draft.interests, it))
        }
        ChoiceRow("Body type", ProfileOptions.bodyType, { it == draft.body_type }) { draft = draft.copy(body_type = it) }
        ChoiceRow("Ethnicity", ProfileOptions.ethnicity, { it == draft.ethnicity }) { draft = draft.copy(ethnicity = it) }
        ChoiceRow("Hair colour", ProfileOptions.hairColor, { it == draft.hair_color }) { draft = draft.copy(hair_color = it) }
        ChoiceRow("Eye colour", ProfileOptions.eyeColor, { it == draft.eye_color }) { draft = draft.copy(eye_color = it) }
        ChoiceRow("Education", ProfileOptions.education, { it == draft.education }) { draft = draft.copy(education = it) }
        ChoiceRow("Smoking", ProfileOptions.smoking, { it == draft.smoking }) { draft = draft.copy(smoking = it) }
        ChoiceRow("Drinking", ProfileOptions.alcohol, { it == draft.alcohol }) { draft = draft.copy(alcohol = it) }
        ChoiceRow("Diet", ProfileOptions.diet, { it == draft.diet }) { draft = draft.copy(diet = it) }

        Spacer(Modifier.height(20.dp))
        SectionTitle("Photos")
        Spacer(Modifier.height(10.dp))
        // The picker asks for images only. The button's loading look follows uploading, which only
        // onUploadPhoto changes.
        PrimaryButton("Add photo", {
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }, loading = uploading.value)

        // One banner serves both upload and save failures, so whichever wrote last is the message
        // shown.
        error.value?.let { Spacer(Modifier.height(16.dp)); ErrorBanner(it) }
        Spacer(Modifier.height(20.dp))
        // At Save, age comes from ageText: empty text, or a number too large for Int such as
        // "99999999999", gives null, and the age is left out.
        PrimaryButton("Save", {
            // Clearing the error first removes any stale upload or save message while this save
            // runs.
            saving = true; error.value = null
            // Text is sent trimmed, so clearing a field sends "" and empties it on the server;
            // a choice never picked stays null and is left out of the request.
            val patch = ProfilePatch(
                display_name = draft.display_name.trim(),
                bio = draft.bio?.trim(),
                age = ageText.toIntOrNull(),
                location = draft.location?.trim(),
                gender = draft.gender,
                looking_for = draft.looking_for,
                interests = draft.interests,
                height = draft.height?.trim(),
                weight = draft.weight?.trim(),
                smoking = draft.smoking,
                diet = draft.diet,
                body_type = draft.body_type,
                ethnicity = draft.ethnicity,
                orientation = draft.orientation,
                education = draft.education,
                job_title = draft.job_title?.trim(),
                eye_color = draft.eye_color,
                hair_color = draft.hair_color,
                alcohol = draft.alcohol,
            )
            // The callback always clears saving. A null err leaves the banner empty, while a
            // message shows in it and keeps the form as typed.
            onSave(patch) { err -> saving = false; error.value = err }
        }, Modifier.fillMaxWidth(), loading = saving)
        // Bottom room so Save can scroll clear of the screen edge.
        Spacer(Modifier.height(32.dp))
    }
}
