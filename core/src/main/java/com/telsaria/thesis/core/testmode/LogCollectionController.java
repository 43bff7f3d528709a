/*
 * Accepts log entries posted over HTTP and passes each one, with its timestamp, to the shared log
 * collection worker. The controller is registered only when the cuba.testMode application property
 * is true.
 */
package com.telsaria.thesis.core.testmode;

import com.telsaria.cuba.core.sys.ConditionalOnAppProperty;

import java.util.Date;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@ConditionalOnAppProperty(property = "cuba.testMode", value = "true")
public class LogCollectionController {

    @Inject
    protected LogCollectionWorker logCollectionWorker;

    /**
     * The date parameter is parsed as an ISO date-time. The status is set to 200 after the worker
     * stores the entry, and no body is written.
     */
    @RequestMapping(value = "/collectLog", method = RequestMethod.POST)
    public void collectLog(@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
                                   Date date, String log, HttpServletResponse response) {
        logCollectionWorker.collectLog(date, log);
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
