/*
 * Read-only endpoints for employee entities: a filtered, paged list and a lookup by id. The list
 * accepts an optional change date in the configured mobile date format and delegates filtering and
 * paging to the references service. It returns the page as the body and sends the service's second
 * result value as a header built by HttpHeadersBuilder.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientReferencesService;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.thesis.core.entity.Employee;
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

@Controller(Employees.NAME)
@RequestMapping(value = "/employees", produces = "application/json;charset=UTF-8")
public class Employees {
    public static final String NAME = "thesis_EmployeesRestController";

    @Inject
    protected MobileClientReferencesService mobileClientReferencesService;

    @Inject
    protected MobileRestAPIConfig config;

    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<List<Employee>> loadEmployees(@RequestParam(value = "offset", required = false) Integer offset,
                                                        @RequestParam(value = "max_results", required = false) Integer maxResults,
                                                        @RequestParam(value = "last_change_date", required = false) String lastChangeDateString) {
        String dateFormatString = config.getDateFormat();
        // A new formatter is built for each request, so no instance is shared between concurrent
        // requests; clients must send dates in the configured pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);

        try {
            // An absent or empty last_change_date becomes null; offset and max_results are passed
            // on as given, including null.
            Date lastChangeDate = StringUtils.isNotEmpty(lastChangeDateString) ? dateFormat.parse(lastChangeDateString) : null;
            Pair<List<Employee>, Long> employees =
                    mobileClientReferencesService.getAllEmployees(lastChangeDate, offset, maxResults);

            // The first pair element is the page of employees; the second, a Long, is turned into
            // a string for the header.
            return new ResponseEntity(employees.getFirst(), HttpHeadersBuilder.createTotalResults(String.valueOf(employees.getSecond())), HttpStatus.OK);
        } catch (ParseException e) {
            // A malformed date becomes an IllegalArgumentException whose message names the
            // expected pattern.
            throw new IllegalArgumentException("Can not parse date from 'last_change_date' param. Correct format is " + dateFormatString);
        }

    }

    @RequestMapping(value = "/{employeeId}", method = RequestMethod.GET)
    public ResponseEntity<Employee> loadEmployee(@PathVariable String employeeId) {
        // UUID.fromString throws IllegalArgumentException for a malformed id, so such requests
        // fail before the service is called; a well-formed id that matches nothing gets 404.
        UUID uuid = UUID.fromString(employeeId);
        Employee employee = mobileClientReferencesService.getEmployee(uuid);

        if (employee != null)
            return new ResponseEntity(employee, HttpStatus.OK);
        else
            return new ResponseEntity(HttpStatus.NOT_FOUND);
    }
}
