/*
 * Accepts a POST at /wscc that creates a card from form data and uploaded files, and writes back a
 * URL to the new card. create resolves the session id in parameter s to a user session and
 * installs a security context for it on the current thread. It then collects parameters and file
 * contents, either from a Spring multipart request or by parsing the body with commons-fileupload,
 * and passes them with the name in parameter m to createCard. createCard builds the card and its
 * attachments through ReminderWorkerBean and returns its URL, which createAndWriteUrlToResponse
 * writes as the response body. The security context is cleared in a finally block whatever the
 * outcome.
 */
package com.telsaria.thesis.portal.reminder.controllers;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.portal.sys.security.PortalSecurityContext;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.portal.app.ReminderWorkerBean;
import com.telsaria.workflow.core.entity.Card;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
@RequestMapping("/wscc")
public class CardController {

    protected static Log log = LogFactory.getLog(CardController.class);

    @Inject
    protected UserSessionService userSessionService;

    @Inject
    protected Configuration configuration;

    /**
     * Both parameters are optional for binding, but an s value that UuidProvider fails to parse
     * ends the request with 404 and logs the stack trace.
     */
    @RequestMapping(method = RequestMethod.POST)
    public String create(HttpServletRequest request, HttpServletResponse response,
                         @RequestParam(value = "s", required = false) String sessionParam,
                         @RequestParam(value = "m", required = false) String metaName)
            throws IOException {
        try {
            UUID sessionId = null;
            try {
                sessionId = UuidProvider.fromString(sessionParam);
            } catch (Exception e) {
                log.error(ExceptionUtils.getStackTrace(e));
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return null;
            }

            // A well-formed id with no matching session also gives 404.
            UserSession userSession = userSessionService.getUserSession(sessionId);
            if (userSession == null) {
                log.error("Unable to get user session");
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return null;
            }

            // Card creation below runs under this user's session; the finally block resets the
            // context so the thread does not keep it after this request.
            AppContext.setSecurityContext(new PortalSecurityContext(userSession));

            Map<String, Object> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            // If Spring has already resolved the multipart body, its parameter and file maps are
            // used. Otherwise the raw body is parsed here, and a request that is not multipart
            // gets 400.
            if (request instanceof MultipartHttpServletRequest) {
                fillParamFromDefaultMultipartRequest((MultipartHttpServletRequest) request, params, files);
            } else {
                boolean isMultipart = ServletFileUpload.isMultipartContent(request);

                if (!isMultipart) {
                    log.error("Non multipart request");
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return null;
                }

                fillParamsFromDefaultRequest(request, params, files);
            }

            createAndWriteUrlToResponse(response, metaName, params, files);
        } catch (FileUploadException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        } finally {
            AppContext.setSecurityContext(null);
        }

        return null;
    }

    /**
     * Attachments are added only when at least one file arrived; the URL carries justCreated and
     * fromReminder set to true.
     */
    protected String createCard(String metaName, Map<String, Object> params, Map<String, byte[]> attachments) {
        ReminderWorkerBean reminderHelper = AppBeans.get(ReminderWorkerBean.class);

        Card card = reminderHelper.createCard(metaName, params);
        if (attachments.size() > 0) {
            reminderHelper.addAttachment(card, attachments);
        }

        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("justCreated", true);
        urlParams.put("fromReminder", true);

        return reminderHelper.makeUrl(card, urlParams);
    }

    protected void createAndWriteUrlToResponse(HttpServletResponse response, String metaName, Map<String, Object> params, Map<String, byte[]> files) throws IOException {
        response.getWriter().write(createCard(metaName, params, files));
    }

    /**
     * Keeps only the first value of each parameter, trimmed, and skips the names from
     * getNotCardParamNames. Files are keyed by original file name, so two uploads with the same
     * name leave only one of them in the map.
     */
    private void fillParamFromDefaultMultipartRequest(MultipartHttpServletRequest request,
                                                      Map<String, Object> params,
                                                      Map<String, byte[]> files) throws IOException {
        Map<String, String[]> map = request.getParameterMap();
        for (Map.Entry<String, String[]> entry : map.entrySet()) {
            if (!getNotCardParamNames().contains(entry.getKey())) {
                params.put(entry.getKey(), entry.getValue()[0].trim());
            }
        }

        Map<String, MultipartFile> fileMap = request.getFileMap();
        for (MultipartFile multipartFile : fileMap.values()) {
            InputStream inputStream = null;
            try {
                String fileOriginalName = multipartFile.getOriginalFilename();
                inputStream = multipartFile.getInputStream();
                files.put(fileOriginalName, IOUtils.toByteArray(inputStream));
            } finally {
                // Closing in finally releases the stream even when reading it fails.
                if (inputStream != null)
                    IOUtils.closeQuietly(inputStream);
            }
        }
    }

    /**
     * Parameter names kept out of the card parameters on both parsing paths; s and m are read by
     * create itself.
     */
    private List<String> getNotCardParamNames() {
        return Arrays.asList("s", "m", "anon");
    }

    private void fillParamsFromDefaultRequest(HttpServletRequest request,
                                              Map<String, Object> params,
                                              Map<String, byte[]> files) throws FileUploadException, IOException {
        // Uploads up to 1024 * 1024 = 1,048,576 bytes stay in memory; larger ones are written to
        // the temp directory from GlobalConfig.
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(1024 * 1024);

        File tempDir = new File(configuration.getConfig(GlobalConfig.class).getTempDir());
        factory.setRepository(tempDir);

        ServletFileUpload upload = new ServletFileUpload(factory);
        // Uses the request's character encoding for part headers, which carry field and file
        // names.
        upload.setHeaderEncoding(request.getCharacterEncoding());
        @SuppressWarnings("unchecked")
        List<FileItem> items = upload.parseRequest(request);
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            FileItem item = (FileItem) iter.next();
            if (item.isFormField()) {
                // Form values are always decoded as UTF-8 and trimmed. As on the Spring path,
                // "s", "m" and "anon" are filtered out here.
                String name = item.getString("UTF-8").trim();
                if (!getNotCardParamNames().contains(item.getFieldName())) {
                    params.put(item.getFieldName(), name);
                }
            } else {
                // Unlike the Spring path, files here are keyed by form field name, not file name;
                // get loads the whole content into memory.
                files.put(item.getFieldName(), item.get());
            }
            // Removes any temporary file for the item once its content has been copied.
            item.delete();
        }
    }
}
