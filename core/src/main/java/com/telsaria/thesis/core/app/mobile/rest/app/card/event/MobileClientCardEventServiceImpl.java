/*
 * Exposes card property change handling as the thesis_mobileClientCardEventService service,
 * passing each event unchanged to the injected card event manager and returning its result as is.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.event;

import com.telsaria.thesis.core.app.mobile.rest.MobileClientCardEventService;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardChangeEventHandlingResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardPropertyChangeEvent;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_mobileClientCardEventService")
public class MobileClientCardEventServiceImpl implements MobileClientCardEventService {

    @Inject
    protected MobileClientCardEventManager cardEventManager;

    @Override
    public CardChangeEventHandlingResult handlePropertyChangeEvent(CardPropertyChangeEvent changeEvent) {
        return cardEventManager.handlePropertyChangeEvent(changeEvent);
    }
}
