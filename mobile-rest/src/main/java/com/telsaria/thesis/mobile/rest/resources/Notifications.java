/*
 * Lists and removes notification entries for the session's current-or-substituted user. The list
 * endpoint parses an optional change date with the configured pattern and fills paging defaults.
 * It returns whatever the notifications service loads. Removal passes the path id through and
 * mirrors the status that the service returns.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientNotificationsService;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller(Notifications.NAME)
@RequestMapping(value = "/notifications", produces = "application/json;charset=UTF-8")
public class Notifications {
    public static final String NAME = "thesis_NotificationsRestController";

    @Inject
    protected MobileClientNotificationsService mobileClientNotificationsService;
    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected MobileRestAPIConfig config;

    /**
     * The method-level produces value, plain application/json without a charset, overrides the
     * class-level one for this endpoint.
     */
    @RequestMapping(method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity loadCardInfos(@RequestParam(value = "offset", required = false) Integer offset,
                                        @RequestParam(value = "max_results", required = false) Integer maxResults,
                                        @RequestParam(value = "last_change_date", required = false) String lastChangeDateString) {
        String dateFormatString = config.getDateFormat();
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
        try {
            Date lastChangeDate = StringUtils.isNotEmpty(lastChangeDateString) ? dateFormat.parse(lastChangeDateString) : null;

            // Missing paging values get defaults: offset 0 starts at the first entry, and a
            // maxResults of -1 is handed to the service unchanged.
            if (offset == null) {
                offset = 0;
            }

            if (maxResults == null) {
                maxResults = -1;
            }

            // The user id is taken from the session, not from any request parameter, and is passed
            // with the paging values and the parsed date.
            return new ResponseEntity(mobileClientNotificationsService.loadCardInfos(userSessionSource.currentOrSubstitutedUserId(), offset, maxResults, lastChangeDate), HttpStatus.OK);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Can not parse date from 'last_change_date' param. Correct format is " + dateFormatString);
        }
    }

    @RequestMapping(value = "/{cardInfoId}", method = RequestMethod.DELETE)
    public ResponseEntity removeCardInfo(@PathVariable String cardInfoId) {
        // The id string is passed unparsed; the response has no body and carries only the status
        // the service returns.
        HttpStatus status = mobileClientNotificationsService.removeCardInfo(cardInfoId);
        return new ResponseEntity(status);
    }
}
