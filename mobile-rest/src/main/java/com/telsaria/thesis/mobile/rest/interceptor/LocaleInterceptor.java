/*
 * Spring MVC interceptor that brings the current user session's locale in line with the request's
 * locale before the handler runs. It changes the local session object first and then sends the
 * same locale to the session service. Requests without a current session pass through unchanged.
 */
package com.telsaria.thesis.mobile.rest.interceptor;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.global.NoUserSessionException;
import com.telsaria.cuba.security.global.UserSession;

import java.util.Locale;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class LocaleInterceptor extends HandlerInterceptorAdapter {

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected UserSessionService userSessionService;

    protected Log log = LogFactory.getLog(LocaleInterceptor.class);


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // With no valid session there is nothing to update, so handling just goes on.
        if (! userSessionSource.checkCurrentUserSession())
            return super.preHandle(request, response, handler);

        UserSession userSession = userSessionSource.getUserSession();
        Locale newLocale = request.getLocale();

        // The session is updated only when the locale differs, so repeated requests in the same
        // locale make no service call.
        if (newLocale != null && !newLocale.equals(userSession.getLocale())) {
            userSession.setLocale(newLocale);
            try {
                userSessionService.setSessionLocale(userSession.getId(), newLocale);
            } catch (NoUserSessionException ex) {
                log.warn("Can'not set new locale to the session, probably session was expired");
            }
        }

        return super.preHandle(request, response, handler);
    }
}
