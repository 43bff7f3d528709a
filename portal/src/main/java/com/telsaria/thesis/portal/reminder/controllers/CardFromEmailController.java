package com.telsaria.thesis.portal.reminder.controllers;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.portal.sys.security.PortalSecurityContext;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.ReminderCacheService;
import com.telsaria.thesis.portal.app.ReminderWorkerBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Takes the e-mail the desktop assistant posts before it opens the web client's createCardFromEmail screen (multipart
 * form of session "s": "subject", "body", files "file_N" named by "fileName_N"): the files become file descriptors,
 * and the subject, body and file ids are kept in the core's reminder cache under a new key. Answers "key:<uuid>",
 * which the assistant puts into the screen's link params.
 */
@Controller
@RequestMapping("/wseuc")
public class CardFromEmailController {

    @Inject
    protected UserSessionService userSessionService;

    @Inject
    protected ReminderCacheService reminderCacheService;

    @RequestMapping(method = RequestMethod.POST)
    public String upload(HttpServletRequest request, HttpServletResponse response,
                         @RequestParam(value = "s", required = false) String sessionParam) throws IOException {
        UserSession userSession;
        try {
            userSession = userSessionService.getUserSession(UuidProvider.fromString(sessionParam));
        } catch (Exception e) {
            userSession = null;
        }
        if (userSession == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        // the dispatcher's multipart resolver has parsed the form
        if (!(request instanceof MultipartHttpServletRequest)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        MultipartHttpServletRequest form = (MultipartHttpServletRequest) request;

        AppContext.setSecurityContext(new PortalSecurityContext(userSession));
        try {
            List<UUID> fileDescriptorIds = new ArrayList<>();
            ReminderWorkerBean reminderWorker = AppBeans.get(ReminderWorkerBean.class);
            for (Map.Entry<String, MultipartFile> file : form.getFileMap().entrySet()) {
                String name = form.getParameter("fileName_" + StringUtils.removeStart(file.getKey(), "file_"));
                fileDescriptorIds.add(reminderWorker.createFileDescriptor(
                        name != null ? name : file.getValue().getOriginalFilename(), file.getValue().getBytes()).getId());
            }
            // the keys the web client's CreateCardFromEmailController reads
            Map<String, Object> properties = new HashMap<>();
            properties.put("subject", form.getParameter("subject"));
            properties.put("body", form.getParameter("body"));
            properties.put("fileDescriptorIds", fileDescriptorIds);
            UUID key = UUID.randomUUID();
            reminderCacheService.push(key, properties);
            response.getWriter().write("key:" + key);
        } finally {
            AppContext.setSecurityContext(null);
        }
        return null;
    }
}
