/*
 * Serves WOPI file-info and file-contents requests for stored files. Each request authenticates by
 * parsing the access_token parameter as a user-session UUID and looking that session up; a token
 * that fails to parse or names no session gives 401. The handler then installs a security context
 * from the session, loads the FileDescriptor by the UUID in the path, reads its bytes from file
 * storage and clears the context in a finally block. Bad ids give 400, unknown descriptors 404,
 * and storage errors the HTTP status carried by the exception.
 */
package com.telsaria.thesis.portal.controllers;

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
import com.telsaria.cuba.security.global.NoUserSessionException;
import com.telsaria.cuba.security.global.UserSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class WopiController {

    protected Log log = LogFactory.getLog(WopiController.class);

    @Inject
    protected DataService dataService;

    @Inject
    protected FileStorageService fileStorage;

    @Inject
    protected UserSessionService userSessionService;

    @RequestMapping(value = "/wopi/files/{id}/contents", method = RequestMethod.GET)
    public void wopiContents(HttpServletRequest request, HttpServletResponse response, @PathVariable("id") String id) throws IOException {
        UserSession userSession = getSession(request);
        if (userSession == null) {
            error(response, 401);
            return;
        }
        AppContext.setSecurityContext(new SecurityContext(userSession));

        try {
            UUID fileId;
            try {
                fileId = UuidProvider.fromString(id);
            } catch (Exception e) {
                log.error(e.toString());
                error(response, 400);
                return;
            }

            FileDescriptor fd = dataService.load(new LoadContext<FileDescriptor>(FileDescriptor.class).setId(fileId));
            if (fd == null) {
                error(response, 404);
                return;
            }

            String fileName;
            try {
                // URL-encodes the name for Content-Disposition, so "my file.docx" becomes
                // "my+file.docx"; UTF-8 is always supported by the JVM, yet the exception is still
                // mapped to 500.
                fileName = URLEncoder.encode(fd.getName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.error(e.toString());
                error(response, 500);
                return;
            }

            // Forbids caching for HTTP/1.1 and HTTP/1.0 clients; Expires 0 marks the content as
            // already expired.
            response.setHeader("Cache-Control", "no-cache");
            response.setDateHeader("Expires", 0);
            response.setHeader("Content-Type", getContentType(fd));
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Content-Disposition", "attachment; filename=" + fileName);

            writeResponse(response, fd);
        } finally {
            AppContext.setSecurityContext(null);
        }
    }

    @RequestMapping(value = "/wopi/files/{id}", method = RequestMethod.GET)
    @ResponseBody
    public String wopi(HttpServletRequest request, HttpServletResponse response, @PathVariable("id") String id) throws IOException, JSONException {
        UserSession userSession = getSession(request);
        if (userSession == null) {
            error(response, 401);
            return "";
        }
        AppContext.setSecurityContext(new SecurityContext(userSession));

        String fileName = null;
        FileDescriptor fd = null;
        String sha256 = null;

        try {
            UUID fileId;
            try {
                fileId = UuidProvider.fromString(id);
            } catch (Exception e) {
                log.error(e.toString());
                error(response, 400);
                return "";
            }

            // Loaded with the withSystemProps view; the JSON below reads createdBy, size and
            // version from it.
            fd = dataService.load(new LoadContext<FileDescriptor>(FileDescriptor.class).setView("withSystemProps").setId(fileId));
            if (fd == null) {
                error(response, 404);
                return "";
            }

            // Spreadsheets are announced under the descriptor id instead of their stored name; the
            // extension is appended below.
            if ("xls".equals(fd.getExtension().toLowerCase()) || "xlsx".equals(fd.getExtension().toLowerCase())) {
                fileName = fd.getId().toString();
            } else {
                fileName = fd.getName();
            }
            // escapeJava turns quotes, backslashes and non-ASCII characters into Java escapes,
            // which the final replaceAll relies on.
            fileName = StringEscapeUtils.escapeJava(fileName);

            // The whole file is loaded only to compute its SHA-256, sent as Base64.
            byte[] bytes = fileStorage.loadFile(fd);
            sha256 = Base64.encodeBase64String(DigestUtils.sha256(bytes));

        } catch (FileStorageException e) {
            log.error(e);
            error(response, e.getType().getHttpStatus());
            return "";
        } finally {
            // Cleared before the JSON is built; the rest uses only the already-loaded descriptor.
            AppContext.setSecurityContext(null);
        }

        // Adds the lower-cased extension unless the name already contains it, so "Budget" with
        // extension "DOCX" becomes "Budget.docx".
        String extension = "." + fd.getExtension().toLowerCase();
        if (!fileName.contains(extension)) {
            fileName = fileName + extension;
        }

        return new JSONObject()
                .put("BaseFileName", fileName)
                .put("OwnerId",  fd.getCreatedBy())
                .put("Size", fd.getSize())
                .put("SHA256",  sha256)
                .put("Version",  fd.getVersion())
                .toString()
                .replaceAll("\\\\u", "\\u");
    }

    /**
     * Loads the whole file into memory and copies it to the servlet output stream; storage errors
     * map to their own status, anything else to 500, and both streams are closed quietly either
     * way.
     */
    private void writeResponse(HttpServletResponse response, FileDescriptor fd) throws IOException {
        InputStream is = null;
        ServletOutputStream os = response.getOutputStream();

        try {
            is = new ByteArrayInputStream(fileStorage.loadFile(fd));
            os = response.getOutputStream();
            IOUtils.copy(is, os);
            os.flush();
        } catch (FileStorageException e) {
            log.error("Unable to download file", e);
            response.sendError(e.getType().getHttpStatus());
            return;
        } catch (Exception ex) {
            log.error("Unable to download file", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * A temporary security context built from the bare id lets the lookup run and is removed in
     * finally; parse failures and NoUserSessionException both give null.
     */
    protected UserSession getSession(HttpServletRequest request) throws IOException {
        UUID sessionId;
        try {
            sessionId = UuidProvider.fromString(request.getParameter("access_token"));
        } catch (Exception e) {
            return null;
        }

        AppContext.setSecurityContext(new SecurityContext(sessionId));

        try {
            return userSessionService.getUserSession(sessionId);
        } catch (NoUserSessionException e) {
            return null;
        } finally {
            AppContext.setSecurityContext(null);
        }
    }

    /**
     * MIME type from the lower-cased extension with a leading dot, so extension "DOCX" is looked
     * up as ".docx".
     */
    protected String getContentType(FileDescriptor fd) {
        return FileTypesHelper.getMIMEType("." + fd.getExtension().toLowerCase());
    }

    /**
     * Skips sendError once the response is committed, because the servlet API throws
     * IllegalStateException then; a failure after the body started streaming keeps the status
     * already sent.
     */
    protected void error(HttpServletResponse response, int error) throws IOException {
        if (!response.isCommitted()) {
            response.sendError(error);
        }
    }
}
