/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.controllers;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.FileTypesHelper;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.global.UserSession;
import com.vaadin.server.VaadinSession;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/**
 * A stored file by its id ({@code /dispatch/download?f=<file id>}, FileDownloadHelper.makeUrl): for the user session
 * of {@code s=<session id>} (the desktop assistant's downloads for printing) or, without it, the web client's session
 * of the browser; the file is loaded with that user's rights. 401 without a session, 404 for an unknown file.
 */
@Controller
public class FileDownloadController {

    @Inject
    protected UserSessionService userSessionService;

    @Inject
    protected DataService dataService;

    @Inject
    protected FileStorageService fileStorageService;

    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public void download(HttpServletRequest request, HttpServletResponse response, @RequestParam("f") String fileId,
                         @RequestParam(value = "s", required = false) String sessionId) throws IOException {
        UserSession session = sessionId != null ? findSession(sessionId) : browserSession(request.getSession(false));
        if (session == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        SecurityContext previous = AppContext.getSecurityContext();
        AppContext.setSecurityContext(new SecurityContext(session));
        try {
            UUID id;
            try {
                id = UuidProvider.fromString(fileId);
            } catch (RuntimeException e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            FileDescriptor fd = dataService.load(new LoadContext<>(FileDescriptor.class).setId(id));
            if (fd == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            byte[] bytes;
            try {
                bytes = fileStorageService.loadFile(fd);
            } catch (FileStorageException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType(FileTypesHelper.getMIMEType("." + fd.getExtension()));
            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                    + URLEncoder.encode(fd.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
        } finally {
            AppContext.setSecurityContext(previous);
        }
    }

    protected UserSession findSession(String sessionId) {
        try {
            return userSessionService.getUserSession(UuidProvider.fromString(sessionId));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The user session of the web client's UI in the browser's HTTP session. */
    protected UserSession browserSession(HttpSession httpSession) {
        if (httpSession == null)
            return null;
        for (String name : Collections.list(httpSession.getAttributeNames())) {
            Object value = httpSession.getAttribute(name);
            if (value instanceof VaadinSession && ((VaadinSession) value).getAttribute(UserSession.class) != null)
                return ((VaadinSession) value).getAttribute(UserSession.class);
        }
        return null;
    }
}
