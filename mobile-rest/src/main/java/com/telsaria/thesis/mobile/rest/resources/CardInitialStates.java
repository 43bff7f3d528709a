/*
 * Returns the initial state of a new card for a card type and an optional kind, both given as
 * UUIDs in the path. Two mappings share one handler, the shorter one passing a null kind. Creation
 * and validation exceptions become responses with the status they carry.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.thesis.core.app.mobile.rest.MobileClientCardsService;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardCreationException;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardValidationException;

import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller(CardInitialStates.NAME)
@RequestMapping(value = "/card-initial-states", produces = "application/json;charset=UTF-8")
public class CardInitialStates {

    public static final String NAME = "thesis_cardInitialStatesController";

    @Inject
    protected MobileClientCardsService mobileClientCardsService;

    @RequestMapping(value = "/{typeId}/{kindId}", method = RequestMethod.GET)
    public ResponseEntity getInitialValues(@PathVariable String typeId, @PathVariable String kindId) {
        try {
            // The text is returned as the body with status 400 instead of an exception.
            if (StringUtils.isBlank(typeId)) {
                return new ResponseEntity("'type_id' request property is not set", HttpStatus.BAD_REQUEST);
            }
            // A blank or null kindId becomes a null kind. Text that is not a UUID in either
            // segment makes UUID.fromString throw IllegalArgumentException, which neither catch
            // handles.
            CardPayload cardPayload = mobileClientCardsService
                    .getCardInitialState(UUID.fromString(typeId), StringUtils.isBlank(kindId) ? null : UUID.fromString(kindId));
            return new ResponseEntity(cardPayload, HttpStatus.OK);
        } catch (CardCreationException e) {
            // A creation failure returns only the exception message as the body.
            return new ResponseEntity(e.getMessage(), HttpStatus.valueOf(e.getHttpStatusCode()));
        } catch (CardValidationException e) {
            // A validation failure returns the exception's structured response data instead of its
            // message.
            return new ResponseEntity(e.getResponseData(), HttpStatus.valueOf(e.getHttpStatusCode()));
        }
    }

    @RequestMapping(value = "/{typeId}", method = RequestMethod.GET)
    public ResponseEntity getInitialValues(@PathVariable String typeId) {
        // The kind is null here, which the handler above treats as "no kind".
        return getInitialValues(typeId, null);
    }
}
