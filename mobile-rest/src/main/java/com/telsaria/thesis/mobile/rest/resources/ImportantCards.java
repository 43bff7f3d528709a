/*
 * Returns the important cards from the cards service as JSON. It answers 404 for an empty or null
 * result, and 500 for any exception, which is logged with its stack trace.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.thesis.core.app.mobile.rest.MobileClientCardsService;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller(ImportantCards.NAME)
@RequestMapping(value = "/important-cards", produces = "application/json;charset=UTF-8")
public class ImportantCards {
    public static final String NAME = "thesis_ImportantCardsRestController";

    protected Log log = LogFactory.getLog(ImportantCards.class);

    @Inject
    protected MobileClientCardsService mobileClientCardsService;

    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity loadCard() {
        try {
            List<CardPayload> result = mobileClientCardsService.loadImportantCards();

            // CollectionUtils.isEmpty covers both null and an empty list, so the client gets the
            // same 404 either way.
            if (CollectionUtils.isEmpty(result)) {
                return new ResponseEntity(HttpStatus.NOT_FOUND);
            } else {
                return new ResponseEntity(result, HttpStatus.OK);
            }
        } catch (Exception e) {
            log.error("Failed to load important cards", e);
            return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
