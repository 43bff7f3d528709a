/*
 * Serves calendar data over HTTP GET: the path segment after /calendar/ names the calendar,
 * CalendarService builds its ICS bytes, and those bytes become the response body. Around that call
 * the handler logs the portal Connection in, installs a security context built from the resulting
 * PortalSession, and logs the connection out afterwards. The status is 200 when bytes are
 * produced, 404 when the service returns null, and 500 when login fails.
 */
package com.telsaria.thesis.portal.controllers;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.portal.App;
import com.telsaria.cuba.portal.Connection;
import com.telsaria.cuba.portal.security.PortalSession;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.thesis.core.app.CalendarService;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class CalendarController {

    private Log log = LogFactory.getLog(getClass());

    @Inject
    protected DataService dataService;

    @Inject
    protected CalendarService calendarService;

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * The trailing ** accepts extra path segments after the name, but only the first segment is
     * bound, so /calendar/team/x.ics gives icsName "team".
     */
    @RequestMapping(value = "/calendar/{icsName}/**", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getICS(HttpServletRequest request,
                                         HttpServletResponse response,
                                         @PathVariable("icsName") String icsName
                                         ) throws IOException {
        // Default status; the success path and the login-failure path both overwrite it.
        HttpStatus httpStatus = HttpStatus.NOT_FOUND;
        byte[] bytes = null;
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add("Pragma", "cache");

        Connection connection = App.getInstance().getConnection();
        try {
            // Logs in with the current user session's locale and null for the other two arguments;
            // a LoginException skips generation and answers 500 with a null body.
            connection.login(userSessionSource.getLocale(), null, null);
            PortalSession session = connection.getSession();
            AppContext.setSecurityContext(new SecurityContext(session));

            bytes = calendarService.generateICSFile(icsName);

            httpStatus = bytes != null ? HttpStatus.OK : HttpStatus.NOT_FOUND;
        } catch (LoginException e) {
            log.error("Authentication error", e);
            httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        } finally {
            // Runs on success and on failure, including when login itself threw.
            connection.logout();
        }

        return new ResponseEntity<>(bytes, headers, httpStatus);
    }




}
