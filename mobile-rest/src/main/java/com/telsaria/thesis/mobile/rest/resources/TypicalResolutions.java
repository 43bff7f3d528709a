/*
 * Serves typical resolution values to the mobile client as JSON under /typical-resolutions, using
 * the same references service and date-pattern config as the reference endpoints. An optional
 * last_change_date is parsed into a Date, or null when absent or empty. It is passed with offset
 * and max_results to the service, which returns one page plus the total count.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientReferencesService;
import com.telsaria.thesis.core.app.mobile.rest.dto.TypicalResolutionValue;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.thesis.mobile.rest.resources.tools.HttpHeadersBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller(TypicalResolutions.NAME)
@RequestMapping(value = "/typical-resolutions", produces = "application/json;charset=UTF-8")
public class TypicalResolutions {
    public static final String NAME = "thesis_TypicalResolutionsRestController";

    @Inject
    protected MobileClientReferencesService service;
    @Inject
    protected MobileRestAPIConfig config;

    /**
     * Both paging values may be null and go to the service unchanged. The page becomes the body,
     * and the total count, turned into a string, goes into the headers from
     * HttpHeadersBuilder.createTotalResults.
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<List<TypicalResolutionValue>> getTypicalResolutions(@RequestParam(value = "offset", required = false) Integer offset,
                                                                              @RequestParam(value = "max_results", required = false) Integer maxResults,
                                                                              @RequestParam(value = "last_change_date", required = false) String lastChangeDateString) {
        String dateFormatString = config.getDateFormat();
        // SimpleDateFormat is not thread-safe, so one is built per request from the configured
        // pattern rather than kept on this shared controller.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);

        try {
            Date lastChangeDate = StringUtils.isNotEmpty(lastChangeDateString) ? dateFormat.parse(lastChangeDateString) : null;
            Pair<List<TypicalResolutionValue>, Long> typicalResolutionValues = service.getTypicalResolutionValues(lastChangeDate, offset, maxResults);
            return new ResponseEntity<>(typicalResolutionValues.getFirst(), HttpHeadersBuilder.createTotalResults(String.valueOf(typicalResolutionValues.getSecond())), HttpStatus.OK);
        } catch (ParseException e) {
            // A date that does not match the pattern is reported as IllegalArgumentException
            // quoting the expected pattern.
            throw new IllegalArgumentException("Can not parse date from 'last_change_date' param. Correct format is " + dateFormatString);
        }
    }
}
