/*
 * Handles ProcessErrorException by showing the exception's own message as an error notification,
 * unlike the other handlers here, which look up fixed localized texts.
 */
package com.telsaria.thesis.web.exception;

import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.exception.AbstractExceptionHandler;
import com.telsaria.thesis.core.exception.ProcessErrorException;

public class ProcessErrorExceptionHandler extends AbstractExceptionHandler {

    public ProcessErrorExceptionHandler() {
        super(ProcessErrorException.class.getName());
    }

    @Override
    protected void doHandle(App app, String className, String message, Throwable throwable) {
        app.getWindowManager().showNotification(throwable.getMessage(), Frame.NotificationType.ERROR);
    }
}
