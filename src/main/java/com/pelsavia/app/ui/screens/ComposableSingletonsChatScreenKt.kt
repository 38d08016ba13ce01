/*
 * Holds the chat screen's fixed icon and text content as prebuilt composable lambdas, each created
 * once when the object is first used and then reused. Each value wraps a block with
 * composableLambdaInstance under its own integer key and casts it to a plain function type. Slots
 * without a receiver get (Composer, Int) -> Unit, and row-scoped slots such as button content get
 * (RowScope, Composer, Int) -> Unit. No block captures outside values, so one instance can serve
 * every call.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

import com.pelsavia.app.ui.theme.brandViolet

/** Composable lambdas used by the chat screen, each kept as a single shared instance. */
internal object ComposableSingletonsChatScreenKt {

    /**
     * With tracked set to false, the instance is not tracked for later changes to its block; this
     * matches here because the block is fixed when the object is created.
     */
    internal val backIcon = composableLambdaInstance(
        key = -1917036979,
        tracked = false,
        block = @Composable {
            // The content description gives accessibility services a spoken label for an icon that
            // has no visible text.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
    ) as (Composer, Int) -> Unit

    internal val moreOptionsIcon = composableLambdaInstance(
        key = -1966996077,
        tracked = false,
        block = @Composable {
            Icon(Icons.Filled.MoreVert, contentDescription = "More options")
        }
    ) as (Composer, Int) -> Unit

    internal val unmatchMenuText = composableLambdaInstance(
        key = 2066913555,
        tracked = false,
        block = @Composable {
            Text("Unmatch")
        }
    ) as (Composer, Int) -> Unit

    /**
     * The block ignores its RowScope argument; the receiver exists only so the type fits
     * row-scoped slots.
     */
    internal val blockConfirmLabel = composableLambdaInstance(
        key = -149807175,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Block")
        }
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Each Cancel label is its own instance with its own key, so changing one does not change the
     * others.
     */
    internal val blockCancelLabel = composableLambdaInstance(
        key = -1004346633,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Cancel")
        }
    ) as (RowScope, Composer, Int) -> Unit

    internal val blockDialogText = composableLambdaInstance(
        key = -1732374479,
        tracked = false,
        block = @Composable {
            Text("You won't see each other again and your conversation is hidden.")
        }
    ) as (Composer, Int) -> Unit

    /**
     * The error color is read from MaterialTheme each time this composes, so it follows whichever
     * color scheme is active at that point.
     */
    internal val unmatchConfirmLabel = composableLambdaInstance(
        key = 649767354,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Unmatch", color = MaterialTheme.colorScheme.error)
        }
    ) as (RowScope, Composer, Int) -> Unit

    internal val unmatchCancelLabel = composableLambdaInstance(
        key = -204772104,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Cancel")
        }
    ) as (RowScope, Composer, Int) -> Unit

    internal val unmatchDialogText = composableLambdaInstance(
        key = -932799950,
        tracked = false,
        block = @Composable {
            Text("This ends the match and deletes the conversation for both of you.")
        }
    ) as (Composer, Int) -> Unit

    /**
     * The tint comes from brandViolet, not from MaterialTheme, so it is not taken from the active
     * color scheme.
     */
    internal val icebreakersIcon = composableLambdaInstance(
        key = 1194405764,
        tracked = false,
        block = @Composable {
            Icon(Icons.Filled.AutoAwesome, contentDescription = "Ice breakers", tint = brandViolet)
        }
    ) as (Composer, Int) -> Unit

    internal val messagePlaceholder = composableLambdaInstance(
        key = -771524256,
        tracked = false,
        block = @Composable {
            // The placeholder uses onSurfaceVariant from the theme, which sets it apart from typed
            // text.
            Text("Message", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    ) as (Composer, Int) -> Unit

    /**
     * The white tint is fixed and does not depend on the theme.
     */
    internal val sendIcon = composableLambdaInstance(
        key = 155072443,
        tracked = false,
        block = @Composable {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = Color.White)
        }
    ) as (Composer, Int) -> Unit

    /**
     * Unlike the other Close label, this one sets its color to brandViolet.
     */
    internal val icebreakersCloseLabel = composableLambdaInstance(
        key = 1449341883,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Close", color = brandViolet)
        }
    ) as (RowScope, Composer, Int) -> Unit

    internal val icebreakersTitle = composableLambdaInstance(
        key = 294044308,
        tracked = false,
        block = @Composable {
            Text("Ice breakers")
        }
    ) as (Composer, Int) -> Unit

    internal val reportCancelLabel = composableLambdaInstance(
        key = -666597046,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Cancel")
        }
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * This Close keeps the default text color of its slot.
     */
    internal val reactionsCloseLabel = composableLambdaInstance(
        key = -809827694,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Close")
        }
    ) as (RowScope, Composer, Int) -> Unit

    internal val reactionsTitle = composableLambdaInstance(
        key = -2127403175,
        tracked = false,
        block = @Composable {
            // This title is a plain block with no RowScope, unlike the button labels.
            Text("React to this message")
        }
    ) as (Composer, Int) -> Unit
}
