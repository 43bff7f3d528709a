/*
 * Exposes three HTTP endpoints under "uitest": list user sessions, kill one session by id, and
 * release every entity lock. Each endpoint first calls checkCaller, which finds the caller's
 * session from the request parameter "s" or from the existing HTTP session. It answers 403 unless
 * that session belongs to an administrator. The endpoint then logs in as "admin" through
 * loginTrusted, using the client password from WebAuthConfig, and binds that session to the
 * thread's security context while it works. Nested finally blocks then log out and clear the
 * context.
 */
package com.telsaria.thesis.web.controllers;

import com.telsaria.cuba.core.app.LockService;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LockInfo;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.app.LoginService;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.entity.UserSessionEntity;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.auth.WebAuthConfig;
import com.telsaria.thesis.core.app.UserSessionTools;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;

/**
 * Used by UI tests. Provides some functionality which is not available using familiar UI. Answered only to an
 * administrator's session: the one named by {@code s}, else the web client's of the browser (403 otherwise).
 */
@Controller
@RequestMapping("uitest")
public class UiTestController {

    @Inject
    private UserSessionService userSessionService;

    @Inject
    private LoginService loginService;

    @Inject
    private Configuration configuration;

    @Inject
    private LockService lockService;

    @Inject
    private UserSessionTools userSessionTools;

    @ResponseBody
    @RequestMapping(value = "sessions", method = RequestMethod.GET)
    public String getSessions(HttpServletRequest request) throws LoginException {
        // The caller check comes before the login, so a rejected request never opens an admin
        // session.
        checkCaller(request);
        WebAuthConfig webAuthConfig = configuration.getConfig(WebAuthConfig.class);
        String password = webAuthConfig.getTrustedClientPassword();
        UserSession session = loginService.loginTrusted("admin", password, Locale.ENGLISH);
        // The session service calls below run under this thread-bound context rather than the
        // caller's.
        AppContext.setSecurityContext(new SecurityContext(session));

        StringBuilder sessionList;
        try {
            sessionList = new StringBuilder();
            for (UserSessionEntity sessionInfo : userSessionService.getUserSessionInfo()) {
                // This skips the temporary admin session opened just above, so only other sessions
                // are listed. The result is "login/uuid" pairs, each followed by one space,
                // trailing space included. It is an empty string when no other session exists.
                if (!ObjectUtils.equals(sessionInfo.getId(), session.getId())) {
                    sessionList.append(sessionInfo.getLogin()).append("/").append(sessionInfo.getId()).append(" ");
                }
            }
        } finally {
            // The inner finally clears the security context even when logout throws, so the thread
            // never keeps the admin context.
            try {
                loginService.logout();
            } finally {
                AppContext.setSecurityContext(null);
            }
        }
        return sessionList.toString();
    }

    @ResponseBody
    @RequestMapping(value = "kill", method = RequestMethod.POST)
    public String killSession(HttpServletRequest request, @RequestParam("id") String id) throws LoginException {
        checkCaller(request);
        WebAuthConfig webAuthConfig = configuration.getConfig(WebAuthConfig.class);
        String password = webAuthConfig.getTrustedClientPassword();
        UserSession session = loginService.loginTrusted("admin", password, Locale.ENGLISH);
        AppContext.setSecurityContext(new SecurityContext(session));

        try {
            // A malformed id makes UUID.fromString throw IllegalArgumentException before any kill
            // is attempted; the finally still logs out.
            UUID uuid = UUID.fromString(id);
            userSessionService.killSession(uuid);

        } finally {
            try {
                loginService.logout();
            } finally {
                AppContext.setSecurityContext(null);
            }
        }

        return "OK";
    }

    @ResponseBody
    @RequestMapping(value = "unlockAll", method = RequestMethod.POST)
    public String unlockAll(HttpServletRequest request) throws LoginException {
        checkCaller(request);
        WebAuthConfig webAuthConfig = configuration.getConfig(WebAuthConfig.class);
        String password = webAuthConfig.getTrustedClientPassword();
        UserSession session = loginService.loginTrusted("admin", password, Locale.ENGLISH);
        AppContext.setSecurityContext(new SecurityContext(session));

        try {
            List<LockInfo> currentLocks = lockService.getCurrentLocks();
            for (LockInfo lockInfo : currentLocks) {
                // Each current lock is released by its entity name and entity id; lock settings
                // are reloaded afterwards.
                lockService.unlock(lockInfo.getEntityName(), lockInfo.getEntityId());
            }

            lockService.reloadConfiguration();
        } finally {
            try {
                loginService.logout();
            } finally {
                AppContext.setSecurityContext(null);
            }
        }

        return "OK";
    }

    private void checkCaller(HttpServletRequest request) {
        UserSession caller = null;
        // When "s" is present, the HTTP session is not consulted at all, even if the "s" lookup
        // fails.
        String sessionId = request.getParameter("s");
        if (sessionId != null) {
            try {
                // Any runtime failure here, such as a malformed id or an unknown session, leaves
                // caller null and ends in 403.
                caller = userSessionService.getUserSession(UuidProvider.fromString(sessionId));
            } catch (RuntimeException e) {
                // no such session
            }
        } else {
            // getSession(false) does not create an HTTP session, so a request without one resolves
            // through a null session.
            caller = AbstractImageController.findUserSession(request.getSession(false));
        }
        if (caller == null || !userSessionTools.isSessionUserAdministrator(caller))
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
    }
}
