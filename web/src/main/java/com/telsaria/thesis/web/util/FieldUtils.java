/*
 * Helpers for GUI fields: one strips every validator from a field, the other makes a field
 * revalidate on each value change and report a failure as a tray notification instead of letting
 * the exception escape the listener.
 */
package com.telsaria.thesis.web.util;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.web.AppUI;

public class FieldUtils {
    public static <T> void removeAllValidators(Field<T> field) {
        // The validators are copied into a new list first, so removing them does not change the
        // collection being iterated.
        Lists.newArrayList(field.getValidators()).forEach(field::removeValidator);
    }

    public static <T> void validateOnChange(Field<T> field) {
        field.addValueChangeListener(valueChangeEvent -> {
            try {
                field.validate();
            } catch (ValidationException e) {
                // The caption is the main message keyed validationFail and the description is the
                // exception text.
                AppUI.getCurrent().getNotifications().create().withCaption(AppBeans.get(Messages.class).getMainMessage("validationFail"))
                        .withDescription(e.getMessage()).withType(Notifications.NotificationType.TRAY).show();
            }
        });
    }

}
