/*
 * Turns licensing failures into localized error notifications. It walks the cause chain of the
 * thrown exception, looking for a RuntimeException whose message contains one of two marker
 * phrases. Each phrase maps to its own main-pack message key.
 */
package com.telsaria.thesis.web.exception;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.exception.ExceptionHandler;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.Page;
import com.vaadin.ui.Notification;

public class LicensingExceptionHandler implements ExceptionHandler {

    protected Messages messages = AppBeans.get("cuba_Messages");

    public static final String MARK1 = "active user count exceeded";

    public static final String MARK2 = "requested entity is not licensed";

    @Override
    public boolean handle(ErrorEvent event, App app) {
        Throwable t = event.getThrowable();
        // Each link is checked for MARK1 before MARK2. For example, a wrapper exception caused by
        // a RuntimeException saying "active user count exceeded" matches on the second pass and
        // shows MaxActiveUserCountExceeded.
        while (t != null) {
            if (t instanceof RuntimeException && t.getMessage() != null) {
                if (t.getMessage().contains(MARK1)) {
                    String msg = messages.getMainMessage("MaxActiveUserCountExceeded");
                    showNotification(msg, Notification.Type.ERROR_MESSAGE);
                    return true;
                } else if (t.getMessage().contains(MARK2)) {
                    String msg = messages.getMainMessage("RequestedEntityIsNotLicensed");
                    showNotification(msg, Notification.Type.ERROR_MESSAGE);
                    return true;
                }
            }
            t = t.getCause();
        }
        // Returning false leaves the error to other handlers.
        return false;
    }

    public void showNotification(String caption, Notification.Type type) {
        Notification notification = new Notification(caption, type);
        // Shown on the Vaadin page bound to the current request thread.
        notification.show(Page.getCurrent());
    }
}
