package com.telsaria.thesis.core.app.mobile.rest.app.card.event.handler;

import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardChangeEventHandlingResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardPropertyChangeEvent;

import java.util.List;

/**
 * Contract for per-entity handlers of mobile card property changes: mark the properties a card
 * type watches, say whether an event applies, and add the resulting states or values to the
 * result.
 */
public interface MobileClientCardChangeEventHandler {

    void markAffectedProperties(String cardTypeName, List<CardProperty> oflineAvailableCardProperties);

    boolean canHandle(CardPropertyChangeEvent changeEvent);

    void handle(CardPropertyChangeEvent changeEvent, CardChangeEventHandlingResult result);
}
