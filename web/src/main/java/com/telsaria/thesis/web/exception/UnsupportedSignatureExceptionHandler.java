/*
 * Handles UnsupportedSignatureException with an error notification. The text is read from the
 * unsupportedSignature key of the handler's message pack instead of using the exception's message.
 */
package com.telsaria.thesis.web.exception;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.exception.AbstractExceptionHandler;
import com.telsaria.thesis.core.exception.UnsupportedSignatureException;

public class UnsupportedSignatureExceptionHandler extends AbstractExceptionHandler {

    public UnsupportedSignatureExceptionHandler() {
        super(UnsupportedSignatureException.class.getName());
    }

    @Override
    protected void doHandle(App app, String className, String message, Throwable throwable) {
        Messages messages = AppBeans.get(Messages.class);
        // The pack is found through getClass(), so a subclass resolves the key in its own package.
        String msg = messages.getMessage(getClass(), "unsupportedSignature");

        app.getWindowManager().showNotification(msg, Frame.NotificationType.ERROR);
    }
}
