/*
 * Returns the description builder to use for a given card.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.notification.builders.CardDescriptionBuilder;
import com.telsaria.workflow.core.entity.Card;

public interface CardDescriptionWorker {
    String NAME = "thesis_CardDescriptionWorker";

    CardDescriptionBuilder getDescriptionBuilder(Card card) throws IllegalAccessException, InstantiationException;
}
