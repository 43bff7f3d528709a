/*
 * Serves reference data to the mobile client as JSON under /references. One endpoint returns the
 * values of a single reference, paged, with the total count in a response header. The other
 * returns all references. Both accept an optional last_change_date string and parse it with the
 * date pattern from the injected config. They pass the resulting Date, or null when the parameter
 * is absent or empty, to the references service, which does the filtering and paging.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientReferencesService;
import com.telsaria.thesis.core.app.mobile.rest.dto.ReferencePayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.ReferenceValue;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.thesis.mobile.rest.resources.tools.HttpHeadersBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller(References.NAME)
@RequestMapping(value = "/references", produces = "application/json;charset=UTF-8")
public class References {
    /**
     * Bean name under which Spring registers this controller.
     */
    public static final String NAME = "thesis_ReferencesRestController";

    @Inject
    protected MobileClientReferencesService service;
    @Inject
    protected MobileRestAPIConfig config;

    /**
     * Returns one reference's values for GET /references/{referenceId}. The service returns a
     * pair: the current page and the total row count. The page goes in the body. The count, as a
     * string, goes into the headers built by HttpHeadersBuilder.createTotalResults, so a client
     * can page with offset and max_results. Both paging values may be null and are passed on
     * unchanged.
     */
    @RequestMapping(value = "/{referenceId}", method = RequestMethod.GET)
    public ResponseEntity<List<ReferenceValue>> getReferences(@PathVariable String referenceId,
                                                              @RequestParam(value = "offset", required = false) Integer offset,
                                                              @RequestParam(value = "max_results", required = false) Integer maxResults,
                                                              @RequestParam(value = "last_change_date", required = false) String lastChangeDateString) {
        String dateFormatString = config.getDateFormat();
        // A new SimpleDateFormat is built per request, since that class is not thread-safe and
        // this controller is a shared bean.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);

        try {
            Date lastChangeDate = StringUtils.isNotEmpty(lastChangeDateString) ? dateFormat.parse(lastChangeDateString) : null;
            // UUID.fromString throws IllegalArgumentException for a malformed id, before the
            // service is called.
            Pair<List<ReferenceValue>, Long> referenceValues = service.getReferenceEntityValues(UUID.fromString(referenceId), lastChangeDate, offset, maxResults);
            return new ResponseEntity<>(referenceValues.getFirst(), HttpHeadersBuilder.createTotalResults(String.valueOf(referenceValues.getSecond())), HttpStatus.OK);
        } catch (ParseException e) {
            // A parse failure is rethrown as IllegalArgumentException that names the configured
            // pattern, so the client sees the format it must send.
            throw new IllegalArgumentException("Can not parse date from 'last_change_date' param. Correct format is " + dateFormatString);
        }
    }

    /**
     * GET /references without an id lists all references, optionally limited by last_change_date.
     * It applies no paging and sends no total-count header.
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<List<ReferencePayload>> getAllReferences(@RequestParam(value = "last_change_date", required = false) String lastChangeDateString) {
        String dateFormatString = config.getDateFormat();
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);

        try {
            Date lastChangeDate = StringUtils.isNotEmpty(lastChangeDateString) ? dateFormat.parse(lastChangeDateString) : null;
            List<ReferencePayload> references = service.getAllReferences(lastChangeDate);
            return new ResponseEntity<>(references, HttpStatus.OK);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Can not parse date from 'last_change_date' param. Correct format is " + dateFormatString);
        }
    }
}
