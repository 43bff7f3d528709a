package com.telsaria.thesis.web.exception;

import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.exception.ExceptionHandler;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.Page;
import com.vaadin.ui.Notification;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The web client's last handler: an error no other handler took is logged and shown to the user as an
 * error notification with the root cause's message.
 */
public class ThesisDefaultExceptionHandler implements ExceptionHandler {

    private static final Log log = LogFactory.getLog(ThesisDefaultExceptionHandler.class);

    @Override
    public boolean handle(ErrorEvent event, App app) {
        Throwable t = event.getThrowable();
        log.error("Unhandled exception", t);

        Throwable root = ExceptionUtils.getRootCause(t);
        if (root == null) {
            root = t;
        }
        String message = StringUtils.defaultIfEmpty(root.getMessage(), root.getClass().getSimpleName());
        if (Page.getCurrent() != null) {
            new Notification(message, Notification.Type.ERROR_MESSAGE).show(Page.getCurrent());
        }
        return true;
    }
}
