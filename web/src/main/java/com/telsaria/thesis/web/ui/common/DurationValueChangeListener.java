/*
 * Rejects negative integers entered in a field. When the new value is below zero, it shows a tray
 * notification with a validation caption and a localized description, then clears the field by
 * setting it to null. Null, zero and positive values pass through untouched.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.web.AppUI;

import java.util.function.Consumer;

public class DurationValueChangeListener implements Consumer<HasValue.ValueChangeEvent<Integer>> {

    @Override
    public void accept(HasValue.ValueChangeEvent<Integer> e) {
        Integer newValue = e.getValue();
        if (newValue != null && newValue < 0) {
            Messages messages = AppBeans.get(Messages.NAME);
            AppUI.getCurrent().getNotifications().create()
                    .withCaption(messages.getMainMessage("validationFail"))
                    .withDescription(messages.getMessage(DurationValueChangeListener.class, "duration.negativeValueError"))
                    .withType(Notifications.NotificationType.TRAY)
                    .show();
            // If clearing the field raises another change event, the null value fails the guard
            // above, so no second notification follows.
            e.getSource().setValue(null);
        }
    }
}
