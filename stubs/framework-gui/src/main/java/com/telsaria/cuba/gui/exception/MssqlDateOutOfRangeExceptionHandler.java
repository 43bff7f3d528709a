/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.exception;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Frame;

/**
 * Handles a database's "date out of range" error: an exception of the class className (by default the SQL
 * Server driver's) anywhere in the cause chain whose message isDateOutOfRangeMessage accepts.
 */
public class MssqlDateOutOfRangeExceptionHandler implements GenericExceptionHandler {

    protected String className = "com.microsoft.sqlserver.jdbc.SQLServerException";

    @Override
    public boolean handle(Throwable exception, WindowManager windowManager) {
        for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t.getClass().getName().equals(className) && isDateOutOfRangeMessage(t.getMessage())) {
                doHandle(windowManager);
                return true;
            }
        }
        return false;
    }

    protected boolean isDateOutOfRangeMessage(String message) {
        return message != null && message.contains("out-of-range");
    }

    protected void doHandle(WindowManager windowManager) {
        Messages messages = AppBeans.get(Messages.NAME);
        windowManager.showNotification(messages.getMainMessage("dateOutOfRangeMessage"), Frame.NotificationType.WARNING);
    }
}
