/*
 * Supplies each cell of a lazy grid of cards. For a cell index it reads the card from items and
 * composes LikeTile with a tap handler. The handler is a LikedYouTileClick
 * built from that card and the shared selectedDelegate, and it is remembered per cell.
 */
package com.pelsavia.app.ui.screens;

import androidx.compose.foundation.lazy.grid.LazyGridItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import com.pelsavia.app.data.Card;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

// Cell content of the first likes grid: one LikeTile per card.
public final class LikedYouCell implements Function4 {
    final List<Card> items;
    final MutableState<Card> selectedDelegate;

    /**
     * Untyped entry point: unboxes index and changed from Number and casts the rest. Arguments of
     * the wrong type fail with ClassCastException before anything is composed.
     */
    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyGridItemScope) scope, ((Number) index).intValue(), (Composer) composer,
                ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyGridItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq");
        // Compose change bits: skip the cell when neither scope nor index changed
        int dirty = changed;
        if ((changed & 6) == 0) {
            dirty |= composer.changed(scope) ? 4 : 2;
        }
        if ((changed & 48) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Worked case: with changed=128 and scope and index both unchanged, dirty=128|2|16=146.
        // Then (dirty & 147)==146, the first argument is false, and the composer may skip to the
        // group end.
        if (composer.shouldExecute((dirty & 147) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1117249557, dirty, -1,
                        "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)");
            }
            // index must lie within items; List.get throws otherwise.
            Card card = items.get(index);
            composer.startReplaceGroup(148103594);
            ComposerKt.sourceInformation(composer, "CN(card)*112@5236L19,112@5204L52:LikesScreen.kt#idt8g3");
            ComposerKt.sourceInformationMarkerStart(composer, 1944441176, "CC(remember):LikesScreen.kt#9igjgp");
            boolean changedInstance = composer.changedInstance(card);
            Object rememberedValue = composer.rememberedValue();
            // A new handler is built only when the card instance differs from the stored one or
            // nothing is stored yet, e.g. when the list changes and this index holds another card.
            // Otherwise LikeTile receives the same handler object as before.
            if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new LikedYouTileClick(card, selectedDelegate);
                composer.updateRememberedValue(rememberedValue);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            LikesScreenKt.LikeTile(card, (Function0) rememberedValue, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }

    public LikedYouCell(List<Card> items,
            MutableState<Card> selectedDelegate) {
        this.items = items;
        this.selectedDelegate = selectedDelegate;
    }
}
