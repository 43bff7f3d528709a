/*
 * Chooses which CardCreator handles a card's mobile metadata. It asks every CardCreator bean in
 * the context whether it applies and returns the first one that does. When none applies, it
 * returns the injected default creator.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.CardCreator;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.DefaultCardCreator;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;

import java.util.Collection;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(CardCreatorManager.NAME)
public class CardCreatorManager {

    public static final String NAME = "thesis_CardCreatorManager";

    @Inject
    protected DefaultCardCreator defaultCardCreator;

    public CardCreator getCardCreator(CardMobileClientMetadata cardMobileClientMetadata) {
        // With no metadata the result is null, not the default creator.
        if (cardMobileClientMetadata == null) {
            return null;
        }

        // The bean list is fetched on every call. When several creators apply, the first in map
        // iteration order wins.
        Collection<CardCreator> creators =
                AppBeans.getAll(CardCreator.class).values();

        for (CardCreator cardCreator : creators) {
            if (cardCreator.isApplicableTo(cardMobileClientMetadata)) {
                return cardCreator;
            }
        }

        return defaultCardCreator;
    }
}
