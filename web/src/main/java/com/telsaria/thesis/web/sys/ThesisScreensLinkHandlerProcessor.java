/*
 * Checks access before opening a screen requested by an external link. The standard opening runs
 * only when the access manager reports the screen available; otherwise the user sees a warning
 * notification and a log entry is written. A thread-local flag lets link handling on the current
 * thread skip the check.
 */
package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.sys.linkhandling.ExternalLinkContext;
import com.telsaria.cuba.web.sys.linkhandling.ScreensLinkHandlerProcessor;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThesisScreensLinkHandlerProcessor extends ScreensLinkHandlerProcessor {

    /**
     * Only Boolean.TRUE skips the check, while null or FALSE keeps it; the value belongs to the
     * current thread and stays until that thread changes it.
     */
    public static final ThreadLocal<Boolean> LINK_FROM_HISTORY = new ThreadLocal<>();

    private final Log log = LogFactory.getLog(ThesisScreensLinkHandlerProcessor.class);

    @Inject
    protected Messages messages;

    @Override
    protected void openWindow(WindowInfo windowInfo, ExternalLinkContext linkContext) {
        if (checkScreenAccess(windowInfo)) {
            super.openWindow(windowInfo, linkContext);
        }
    }

    protected boolean checkScreenAccess(WindowInfo windowInfo) {
        // Boolean.TRUE.equals tolerates the unset (null) value, which a plain unboxing would not.
        if (Boolean.TRUE.equals(LINK_FROM_HISTORY.get())) {
            return true;
        }

        String screenId = windowInfo.getId();

        ScreenLinkAccessManager screenLinkAccessManager = AppBeans.get(ScreenLinkAccessManager.class);
        // A false result both notifies the user and makes openWindow skip opening, so a denied
        // link opens nothing.
        boolean isScreenAvailable = screenLinkAccessManager.isScreenAvailable(screenId);
        if (!isScreenAvailable) {
            showAccessDeniedMessage();
            log.warn("Access denied for " + screenId);
        }

        return isScreenAvailable;
    }

    protected void showAccessDeniedMessage() {
        // The text comes from the application's main messages pack under "accessDenied.message"
        // and is shown as a WARNING notification.
        App.getInstance().getWindowManager().showNotification(
                messages.getMessage(AppConfig.getMessagesPack(), "accessDenied.message"),
                Frame.NotificationType.WARNING);
    }
}
