/*
 * Dispatches a mobile client's card property change to every registered card change event handler
 * bean and gathers their output into one result. It also lets those same handlers flag card
 * properties for server-side handling. Handler beans are fetched from the bean registry on every
 * call and never cached.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.event;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.mobile.rest.app.card.event.handler.MobileClientCardChangeEventHandler;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardChangeEventHandlingResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardPropertyChangeEvent;

import java.util.List;
import java.util.Map;

import javax.annotation.ManagedBean;

@ManagedBean(MobileClientCardEventManager.NAME)
public class MobileClientCardEventManager {

    public static final String NAME = "thesis_cardEventManager";

    public CardChangeEventHandlingResult handlePropertyChangeEvent(CardPropertyChangeEvent changeEvent) {
        CardChangeEventHandlingResult result = new CardChangeEventHandlingResult();

        Map<String, MobileClientCardChangeEventHandler> eventHandlers = AppBeans.getAll(MobileClientCardChangeEventHandler.class);
        for (MobileClientCardChangeEventHandler cardChangeEventListener : eventHandlers.values()) {
            // More than one handler may match the same event, and all of them write into the same
            // result object.
            if (cardChangeEventListener.canHandle(changeEvent)) {
                cardChangeEventListener.handle(changeEvent, result);
            }
        }

        return result;
    }

    public void processProperties(String entityName, List<CardProperty> properties) {
        Map<String, MobileClientCardChangeEventHandler> eventHandlers = AppBeans.getAll(MobileClientCardChangeEventHandler.class);
        for (MobileClientCardChangeEventHandler cardChangeEventHandler : eventHandlers.values()) {
            // Each handler checks the entity name itself and sets flags on the list's items in
            // place; the caller reads the flags from the list afterwards.
            cardChangeEventHandler.markAffectedProperties(entityName, properties);
        }
    }
}
