/*
 * Provides a new PopupAttachmentActionsBuilder for each call by looking the bean up as a
 * prototype.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.core.global.AppBeans;

import org.springframework.stereotype.Component;

@Component(PopupComponentFactory.NAME)
public class PopupComponentFactory {
    public static final String NAME = "ts_PopupComponentFactory";

    public PopupAttachmentActionsBuilder createAttachmentActionsBuilder() {
        return AppBeans.getPrototype(PopupAttachmentActionsBuilder.NAME);
    }
}
