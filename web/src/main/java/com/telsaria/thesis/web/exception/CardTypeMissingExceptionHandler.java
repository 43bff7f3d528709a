/*
 * Handles CardTypeMissingException in the web client by showing an error notification. The text is
 * the localized message under key cardTypeMissing from this handler's message pack, not the
 * exception's own message.
 */
package com.telsaria.thesis.web.exception;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.exception.AbstractExceptionHandler;
import com.telsaria.thesis.core.exception.CardTypeMissingException;

import javax.annotation.Nullable;

public class CardTypeMissingExceptionHandler extends AbstractExceptionHandler {

    public CardTypeMissingExceptionHandler() {
        // The base class is given the exception's class name, which it uses to decide which
        // exceptions this handler receives.
        super(CardTypeMissingException.class.getName());
    }

    @Override
    protected void doHandle(App app, String className, String message, @Nullable Throwable throwable) {
        Messages messages = AppBeans.get(Messages.class);
        String msg = messages.getMessage(getClass(), "cardTypeMissing");

        app.getWindowManager().showNotification(msg, Frame.NotificationType.ERROR);
    }
}
