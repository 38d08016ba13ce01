/*
 * A tap handler tied to one card: invoking it puts card into selectedDelegate through
 * selectCard and returns Unit. Both fields are set once in the
 * constructor, so each card needs its own instance, and invoke only forwards to selectCard.
 */
package com.pelsavia.app.ui.screens;

import androidx.compose.runtime.MutableState;

import com.pelsavia.app.data.Card;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Click handler for a tile in the first likes grid: marks its card as selected.
final class LikedYouTileClick implements Function0<Unit> {
    final Card card;
    final MutableState<Card> selectedDelegate;

    @Override
    public Unit invoke() {
        selectCard();
        return Unit.INSTANCE;
    }

    public final void selectCard() {
        selectedDelegate.setValue(card);
    }

    LikedYouTileClick(Card card, MutableState<Card> selectedDelegate) {
        this.card = card;
        this.selectedDelegate = selectedDelegate;
    }
}
