/*
 * Handles TezisOCRException by treating the exception's message as a message key. The key is
 * looked up in this handler's message pack and the result is shown as a humanized notification, so
 * code throwing the exception chooses the user-facing text by key.
 */
package com.telsaria.thesis.web.exception;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.exception.AbstractGenericExceptionHandler;
import com.telsaria.thesis.core.exception.TezisOCRException;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("ts_TezisOCRExceptionHandler")
public class TezisOCRExceptionHandler extends AbstractGenericExceptionHandler {

    @Inject
    protected Messages messages;

    public TezisOCRExceptionHandler() {
        super(TezisOCRException.class.getName());
    }

    @Override
    protected void doHandle(String className, String message, @Nullable Throwable throwable, WindowManager windowManager) {
        // A null throwable or a null message passes an empty key instead of null.
        String msg = messages.getMessage(getClass(), throwable != null && throwable.getMessage() != null ? throwable.getMessage() : "");
        windowManager.showNotification(msg, Frame.NotificationType.HUMANIZED);
    }
}
