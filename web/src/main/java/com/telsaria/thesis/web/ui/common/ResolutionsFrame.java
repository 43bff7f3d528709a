package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collections;

/**
 * The frame of a card's resolutions: the assignments of its processes in "resolutionsDs", reloaded
 * for the card given to {@link #setCard(Card)}.
 */
public class ResolutionsFrame extends AbstractFrame {

    protected Card card;

    /** Sets the frame up after its descriptor is loaded; subclasses add columns. */
    public ScreenFragment init() {
        return this;
    }

    public Card getCard() {
        return card;
    }

    /** Shows the resolutions of the card (none when card is null). */
    public void setCard(Card card) {
        this.card = card;
        CollectionDatasource resolutionsDs = getDsContext() == null ? null : getDsContext().get("resolutionsDs");
        if (resolutionsDs != null) {
            resolutionsDs.refresh(Collections.singletonMap("card", card));
        }
    }
}
