/*
 * Exposes one POST endpoint that passes a card property change event to the card event service. It
 * returns the handling result with status 200. Exceptions from the service are not caught here.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.thesis.core.app.mobile.rest.MobileClientCardEventService;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardChangeEventHandlingResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardPropertyChangeEvent;

import javax.inject.Inject;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller(CardEvents.NAME)
@RequestMapping(value = "/card-events", produces = "application/json;charset=UTF-8")
public class CardEvents {
    public static final String NAME = "thesis_cardPropertyValueListenerController";

    @Inject
    protected MobileClientCardEventService cardEventService;

    @RequestMapping(value = "/property-change", method = RequestMethod.POST)
    public ResponseEntity processValueChangeEvent(@RequestBody CardPropertyChangeEvent cardPropertyChangeEvent) {
        // The service's result goes back as the body unchanged; the status is fixed at 200
        // whatever the result holds.
        CardChangeEventHandlingResult result = cardEventService.handlePropertyChangeEvent(cardPropertyChangeEvent);
        return new ResponseEntity(result, HttpStatus.OK);
    }
}
