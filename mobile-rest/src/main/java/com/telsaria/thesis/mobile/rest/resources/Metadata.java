/*
 * Serves metadata for the mobile client: card types, card kinds, reference descriptions and
 * process definitions. Three endpoints take an optional last_change_date and parse it with the
 * pattern from MobileRestAPIConfig. They pass the Date, or null when the parameter is absent or
 * empty, to the metadata or process-definition service. The references endpoint takes no
 * parameters. A date that does not match the pattern ends the request with an
 * IllegalArgumentException naming the expected format.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.thesis.core.app.mobile.rest.MobileClientMetadataService;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientProcessDefinitionService;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardKindPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardMetadataPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.MobileClientProcessDefinition;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.thesis.core.entity.mobile.ReferenceMobileClientMetadata;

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

@Controller(Metadata.NAME)
@RequestMapping(value = "/metadata", produces = "application/json;charset=UTF-8")
public class Metadata {

    public static final String NAME = "thesis_MetadataRestController";

    @Inject
    protected MobileClientMetadataService mobileClientMetadataService;
    @Inject
    protected MobileClientProcessDefinitionService mobileClientProcessDefinitionService;
    @Inject
    protected MobileRestAPIConfig config;

    @RequestMapping(value = "/card/types", method = RequestMethod.GET)
    public ResponseEntity<List<CardMetadataPayload>> getCardTypes(@RequestParam(value = "last_change_date", required = false) String lastChangeDateString) {
        String dateFormatString = config.getDateFormat();
        // Each request builds its own SimpleDateFormat, so no formatter is shared between threads;
        // this parse-and-delegate sequence is repeated in getCardKinds and getProcesses, so any
        // change to parsing must be made in all three.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
        List<CardMetadataPayload> list;
        try {
            // DateFormat.parse(String) reads only as much of the text as matches and is lenient by
            // default, so trailing text after a valid date, or out-of-range fields, can still be
            // accepted.
            Date lastChangeDate = StringUtils.isNotEmpty(lastChangeDateString) ? dateFormat.parse(lastChangeDateString) : null;
            // The filtered list is returned with 200 even when it is empty.
            list = mobileClientMetadataService.getAvailableCardTypes(lastChangeDate);
            return new ResponseEntity(list, HttpStatus.OK);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Can not parse date from 'last_change_date' param. Correct format is " + dateFormatString);
        }
    }

    @RequestMapping(value = "/card/kinds", method = RequestMethod.GET)
    public ResponseEntity<List<CardKindPayload>> getCardKinds(@RequestParam(value = "last_change_date", required = false) String lastChangeDateString) {
        String dateFormatString = config.getDateFormat();
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
        List<CardKindPayload> list;
        try {
            Date lastChangeDate = StringUtils.isNotEmpty(lastChangeDateString) ? dateFormat.parse(lastChangeDateString) : null;
            // Same flow as getCardTypes, but the service returns card kinds.
            list = mobileClientMetadataService.getCardKinds(lastChangeDate);
            return new ResponseEntity(list, HttpStatus.OK);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Can not parse date from 'last_change_date' param. Correct format is " + dateFormatString);
        }
    }

    @RequestMapping(value = "/references", method = RequestMethod.GET)
    public ResponseEntity<List<ReferenceMobileClientMetadata>> getReferences() {
        // References are always returned in full, with no change-date filter.
        List<ReferenceMobileClientMetadata> list = mobileClientMetadataService.getReferences();
        return new ResponseEntity(list, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes", method = RequestMethod.GET)
    public ResponseEntity<List<MobileClientProcessDefinition>> getProcesses(@RequestParam(value = "last_change_date", required = false) String lastChangeDateString) {
        String dateFormatString = config.getDateFormat();
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
        List<MobileClientProcessDefinition> list;
        try {
            Date lastChangeDate = StringUtils.isNotEmpty(lastChangeDateString) ? dateFormat.parse(lastChangeDateString) : null;
            // Process definitions come from MobileClientProcessDefinitionService rather than the
            // metadata service.
            list = mobileClientProcessDefinitionService.getAllAvailableMobileProcessDefinitions(lastChangeDate);
            return new ResponseEntity(list, HttpStatus.OK);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Can not parse date from 'last_change_date' param. Correct format is " + dateFormatString);
        }
    }
}
