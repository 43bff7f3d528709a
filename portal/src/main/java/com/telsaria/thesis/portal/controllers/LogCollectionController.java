/*
 * Exposes LogCollectionService over HTTP: a GET to /getLogs returns the service's text for a time
 * window as the body, with status 200 whenever the service returns.
 */
package com.telsaria.thesis.portal.controllers;

import com.telsaria.thesis.core.testmode.LogCollectionService;

import java.util.Date;

import javax.inject.Inject;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class LogCollectionController {

    @Inject
    protected LogCollectionService logCollectionService;

    /**
     * startDate and endDate are bound from request parameters of the same names, parsed as
     * ISO-8601 date-time text; absent values reach the service as null.
     */
    @RequestMapping(value = "/getLogs", method = RequestMethod.GET)
    public ResponseEntity<String> getLogs(@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Date startDate,
                                          @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Date endDate
    ) {
        return new ResponseEntity<>(logCollectionService.getLogs(startDate, endDate), HttpStatus.OK);
    }

}
