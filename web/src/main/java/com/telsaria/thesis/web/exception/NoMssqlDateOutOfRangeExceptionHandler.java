/*
 * Shared base for date-out-of-range handlers. It shows a localized warning with key
 * date_out_of_range_message, while each concrete subclass sets the exception class name and
 * decides which messages match.
 */
package com.telsaria.thesis.web.exception;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.exception.MssqlDateOutOfRangeExceptionHandler;

import javax.inject.Inject;

public abstract class NoMssqlDateOutOfRangeExceptionHandler extends MssqlDateOutOfRangeExceptionHandler {

    @Inject
    protected Messages messages;

    @Override
    protected void doHandle(WindowManager windowManager) {
        String msg = messages.formatMessage(getClass(), "date_out_of_range_message");
        windowManager.showNotification(msg, Frame.NotificationType.WARNING);
    }
}
