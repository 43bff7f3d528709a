/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base.attachments;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.ArrayList;
import java.util.List;

/** The attachments buffer of the user session: copy puts the selected attachments, paste reads them. */
public final class AttachmentCopyHelper {

    private static final String ATTRIBUTE = "wf_attachmentsBuffer";

    private AttachmentCopyHelper() {
    }

    /** Replaces the buffer's contents. */
    public static void put(List<Attachment> attachments) {
        session().setAttribute(ATTRIBUTE, attachments == null ? null : new ArrayList<>(attachments));
    }

    /** The buffered attachments, or null when nothing was copied in this session. */
    public static List<Attachment> get() {
        return session().getAttribute(ATTRIBUTE);
    }

    private static UserSession session() {
        UserSessionSource uss = AppBeans.get(UserSessionSource.NAME);
        return uss.getUserSession();
    }
}
