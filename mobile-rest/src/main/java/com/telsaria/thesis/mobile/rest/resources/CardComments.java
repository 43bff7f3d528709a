/*
 * Handles card comments. A POST creates a comment from a JSON body holding card_id, an optional
 * parent_id and comment text, and answers 201. A GET lists a card's comments, optionally only
 * those changed since a date given in the configured format. Both paths load the card through the
 * cards service before calling the comments service. Missing or malformed inputs raise
 * IllegalArgumentException with a message naming the offending property.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientCardCommentsService;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientCardsService;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardCommentPayload;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.workflow.core.entity.Card;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller(CardComments.NAME)
@RequestMapping(value = "/card-comments", produces = "application/json;charset=UTF-8")
public class CardComments {

    public static final String NAME = "thesis_CardCommentsRestController";

    @Inject
    protected MobileClientCardCommentsService mobileClientCardCommentsService;

    @Inject
    protected MobileClientCardsService mobileClientCardsService;

    @Inject
    protected MobileRestAPIConfig config;

    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity handleCreateCardCommentRequest(@RequestBody Map<String, Object> requestBody) {
        return createCardComment(requestBody);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/{cardId}")
    public ResponseEntity getCardComments(@PathVariable("cardId") String cardIdString,
                                          @RequestParam(value = "last_change_date", required = false) String lastChangeDateString) {
        // The path segment is required; blank or invalid text raises IllegalArgumentException
        // before the card is loaded.
        final UUID cardId = parseId("cardId", cardIdString, true);
        // A blank date yields null, which is passed on to the comments service unchanged.
        final Date lastChangeDate = parseDate(lastChangeDateString);
        final Card card = mobileClientCardsService.loadCard(cardId);

        return new ResponseEntity(mobileClientCardCommentsService.loadCardCommentPayloads(card, lastChangeDate), HttpStatus.OK);
    }

    protected ResponseEntity<CardCommentPayload> createCardComment(Map<String, Object> requestBody) {
        // Body values are cast to String, so a number or object under these keys throws
        // ClassCastException before validation runs.
        final UUID cardId = parseId("card_id", (String) requestBody.get("card_id"), true);
        // parent_id is optional; blank or absent gives a null parent.
        final UUID parentId = parseId("parent_id", (String) requestBody.get("parent_id"), false);
        final String comment = parseComment((String) requestBody.get("comment"));
        final Card card = mobileClientCardsService.loadCard(cardId);

        return new ResponseEntity(mobileClientCardCommentsService.createCardComment(card, parentId, comment), HttpStatus.CREATED);
    }

    /**
     * Blank input returns null or throws depending on required. Any failure from UuidProvider is
     * rewrapped so the message names the request property and its bad value.
     */
    protected UUID parseId(String paramName, String idString, boolean required) {
        if (StringUtils.isBlank(idString)) {
            if (required) {
                throw new IllegalArgumentException(String.format("'%s' request property is not set", paramName));
            }
            return null;
        } else {
            try {
                return UuidProvider.fromString(idString);
            } catch (Throwable th) {
                throw new IllegalArgumentException(String.format("Invalid '%s' request property: '%s'", paramName, idString));
            }
        }
    }

    protected String parseComment(String comment) {
        // Whitespace-only text counts as missing.
        if (StringUtils.isBlank(comment)) {
            throw new IllegalArgumentException("'comment' request property is not set");
        } else {
            return comment;
        }
    }

    protected Date parseDate(String dateString) {
        if (StringUtils.isBlank(dateString)) {
            return null;
        }
        String dateFormatString = config.getDateFormat();
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
        try {
            return dateFormat.parse(dateString);
        } catch (Throwable th) {
            // The message always names 'last_change_date', since both callers pass that parameter.
            throw new IllegalArgumentException("Invalid 'last_change_date' param. Correct format is " + dateFormatString);
        }
    }
}
