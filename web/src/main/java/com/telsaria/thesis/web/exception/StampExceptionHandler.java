/*
 * Handles StampException in the web client with an error notification. The text comes from the
 * stampException key in the handler's message pack, so the exception's own message never reaches
 * the user.
 */
package com.telsaria.thesis.web.exception;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.exception.AbstractExceptionHandler;
import com.telsaria.thesis.core.exception.StampException;

import javax.annotation.Nullable;

public class StampExceptionHandler extends AbstractExceptionHandler {

    public StampExceptionHandler() {
        super(StampException.class.getName());
    }

    @Override
    protected void doHandle(App app, String className, String message,@Nullable Throwable throwable) {
        Messages messages = AppBeans.get(Messages.class);
        // getClass() resolves the key against the pack of the runtime class's package, so a
        // subclass in another package would need its own entry.
        String msg = messages.getMessage(getClass(), "stampException");

        app.getWindowManager().showNotification(msg, Frame.NotificationType.ERROR);
    }
}
