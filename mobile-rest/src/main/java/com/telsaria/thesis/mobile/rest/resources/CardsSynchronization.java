/*
 * Exposes one JSON POST endpoint at /cards-sync through which a mobile client synchronizes cards.
 * Spring binds the request body to a CardsSyncRequest, which is passed unchanged to the
 * synchronization service, and the response it builds is returned with status 200. The controller
 * does no validation or error mapping of its own, so any exception from the service goes to
 * Spring's handling.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.thesis.core.app.mobile.rest.CardsSynchronizationService;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardsSyncRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardsSyncResponse;

import javax.inject.Inject;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller(CardsSynchronization.NAME)
@RequestMapping(value = "/cards-sync", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
public class CardsSynchronization {

    /**
     * Bean name under which Spring registers this controller, given through the Controller
     * annotation.
     */
    public static final String NAME = "thesis_CardsSynchronizationRestController";

    @Inject
    protected CardsSynchronizationService cardsSynchronizationService;

    @SuppressWarnings("unused")
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity processCardsSynchronizationRequest(@RequestBody CardsSyncRequest cardsSyncRequest) {
        CardsSyncResponse response = cardsSynchronizationService.synchronizeCardsWithMobileClient(cardsSyncRequest);
        return new ResponseEntity(response, HttpStatus.OK);
    }

}
