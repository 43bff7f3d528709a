/*
 * Accepts a raw file body posted to /fileupload and stores it as a new file descriptor through
 * ReminderWorkerBean. The caller is identified by a session id in the "s" parameter, and the
 * response body is the new descriptor's id. getSession runs first and sends any HTTP error itself,
 * so uploadFile only returns null when no session is found. The looked-up session is bound to the
 * thread as the security context for the read-and-store step and cleared afterwards in a finally
 * block.
 */
package com.telsaria.thesis.portal.portalintegration.controller;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.portal.app.ReminderWorkerBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/fileupload")
public class PortalIntegrationFileUploadController {

    private static Log log = LogFactory.getLog(PortalIntegrationFileUploadController.class);

    @Inject
    protected UserSessionService userSessionService;

    @Inject
    protected Metadata metadata;

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST)
    public String uploadFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A null session means getSession has already sent 400 or 403, so returning null writes
        // nothing over that error.
        final UserSession userSession = getSession(request, response);
        if (userSession == null) {
            return null;
        }

        String fileName = request.getParameter("fileName");
        FileDescriptor fileDescriptor = null;
        // The session is bound so the bean call runs under this user's security context. The
        // finally below clears it even when reading or storing throws, so the thread keeps no
        // session after this request.
        AppContext.setSecurityContext(new SecurityContext(userSession));
        try {
            try (InputStream inputStream = request.getInputStream()) {
                if (inputStream == null) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return null;
                }
                // The whole body is read into memory at once. fileName is passed on unchanged, so
                // it is null when the request has no fileName parameter.
                byte[] bytes = IOUtils.toByteArray(inputStream);
                ReminderWorkerBean service = AppBeans.get(ReminderWorkerBean.class);
                fileDescriptor = service.createFileDescriptor(fileName, bytes);
                // The caller gets the descriptor's UUID as plain text and must keep it to refer to
                // the stored file.
                return fileDescriptor.getId().toString();
            }
        } finally {
            AppContext.setSecurityContext(null);
        }
    }

    /**
     * An "s" value that UuidProvider cannot parse gives 400 and is logged. A parsed id with no
     * session known to the service gives 403. In both cases the error is already sent when null is
     * returned.
     */
    private UserSession getSession(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String sessionId = request.getParameter("s");
        UUID id;
        try {
            id = UuidProvider.fromString(sessionId);
        } catch (Exception e) {
            log.error("Error parsing sessionId from URL param", e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }

        UserSession session = userSessionService.getUserSession(id);
        if (session == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
        return session;
    }
}
