/*
 * Subclasses map a URL to getImage and pass in the HTTP session, the request headers and the file
 * id. getImage finds the user, answers 401 or 304 before touching any data, then loads under that
 * user's security context and restores the thread's previous context on every outcome.
 */
package com.telsaria.thesis.web.controllers;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.FileTypesHelper;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.global.UserSession;
import com.vaadin.server.VaadinSession;

import java.io.IOException;
import java.util.Enumeration;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpSession;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Serves an image stored as a file descriptor to the web client's logged-in user: the user session is the
 * one of the Vaadin session kept in the HTTP session; the file is loaded with that user's rights. The file
 * id is the ETag, so the browser's cached copy is answered with 304.
 */
public abstract class AbstractImageController {

    @Inject
    protected DataManager dataManager;

    @Inject
    protected FileStorageService fileStorageService;

    public ResponseEntity<byte[]> getImage(HttpSession httpSession, HttpHeaders httpHeaders, UUID id)
            throws IOException, FileStorageException {
        UserSession userSession = findUserSession(httpSession);
        // With no Vaadin session holding a user session there is no user to load as, so the
        // request stops with 401 before the cache check.
        if (userSession == null) {
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
        }
        String etag = "\"" + id + "\"";
        // A request whose If-None-Match lists this exact quoted id gets 304 without loading the
        // descriptor or the file.
        if (httpHeaders.getIfNoneMatch().contains(etag)) {
            return new ResponseEntity<>(HttpStatus.NOT_MODIFIED);
        }

        // The thread's own context is saved so that the finally block puts it back, even when the
        // load or the storage call throws.
        SecurityContext previous = AppContext.getSecurityContext();
        AppContext.setSecurityContext(new SecurityContext(userSession));
        try {
            FileDescriptor fd = dataManager.load(new LoadContext<>(FileDescriptor.class).setId(id));
            if (fd == null) {
                // A descriptor that the load does not return gives 404.
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }
            byte[] bytes = fileStorageService.loadFile(fd);

            HttpHeaders headers = new HttpHeaders();
            // The MIME type comes from the extension with a dot prefixed, e.g. extension "png" is
            // looked up as ".png".
            headers.setContentType(MediaType.parseMediaType(FileTypesHelper.getMIMEType("." + fd.getExtension())));
            headers.setETag(etag);
            headers.setContentLength(bytes.length);
            return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
        } finally {
            AppContext.setSecurityContext(previous);
        }
    }

    /**
     * Scans every attribute of the HTTP session and returns the UserSession of the first Vaadin
     * session that holds one. It returns null when the HTTP session is null or when no attribute
     * qualifies.
     */
    protected static UserSession findUserSession(HttpSession httpSession) {
        if (httpSession == null) {
            return null;
        }
        Enumeration<String> names = httpSession.getAttributeNames();
        while (names.hasMoreElements()) {
            Object value = httpSession.getAttribute(names.nextElement());
            if (value instanceof VaadinSession) {
                UserSession userSession = ((VaadinSession) value).getAttribute(UserSession.class);
                if (userSession != null) {
                    return userSession;
                }
            }
        }
        return null;
    }
}
