/*
 * Serves attachment types, either all of them or only those that changed since a client-supplied
 * date. The date is parsed with the configured mobile REST format, and a bad value becomes
 * IllegalArgumentException naming the expected format. The result is loaded through the
 * DataService with the "_local" view and returned with status 200.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.workflow.core.entity.AttachmentType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller(AttachmentTypes.NAME)
@RequestMapping(value = "/attachment-types", produces = "application/json;charset=UTF-8")
public class AttachmentTypes {
    public static final String NAME = "thesis_AttachmentTypesRestController";

    @Inject
    protected DataService dataService;

    @Inject
    protected MobileRestAPIConfig config;

    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity loadAttachmentTypes(@RequestParam(value = "last_change_date", required = false)
                                              String lastChangeDateString) {
        final String dateFormatString = config.getDateFormat();
        // SimpleDateFormat is built per request from the configured pattern.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
        try {
            // An absent or empty parameter means no date filter, so every non-deleted type is
            // returned.
            final Date lastChangeDate = StringUtils.isNotEmpty(lastChangeDateString) ?
                    dateFormat.parse(lastChangeDateString) : null;

            LoadContext loadContext = new LoadContext(AttachmentType.class);
            String queryString = "select at from wf$AttachmentType at ";
            if (lastChangeDate != null) {
                // A type counts as changed if its create, update or delete timestamp is at or
                // after the date.
                queryString += "where at.createTs >= :lastChangeDate or at.updateTs >=:lastChangeDate or at.deleteTs >= :lastChangeDate";
                // load also soft deleted entities
                loadContext.setSoftDeletion(false);
            }
            // The parameter can only be bound once the query object exists, which is why the date
            // check is repeated here.
            LoadContext.Query query = loadContext.setQueryString(queryString);
            if (lastChangeDate != null) {
                query.setParameter("lastChangeDate", lastChangeDate);
            }
            loadContext.setView("_local");

            return new ResponseEntity(dataService.loadList(loadContext), HttpStatus.OK);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Can not parse date from 'last_change_date' param. Correct format is " + dateFormatString);
        }
    }
}
