/*
 * Checks a duration field while its value changes. valueChanging parses text into an integer,
 * rejects negative numbers with a tray notification, and returns a value of the same kind it
 * received. The constructor stores the frame used for notifications and fetches Messages once.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.IFrame;
import com.telsaria.cuba.gui.data.ValueChangingListener;

import javax.annotation.Nullable;

public class DurationValueChangingListener implements ValueChangingListener {
    IFrame frame;

    protected Messages messages;

    public DurationValueChangingListener(IFrame frame) {
        this.frame = frame;
        messages = (Messages) AppBeans.get(Messages.NAME);
    }

    @Override
    public Object valueChanging(
            Object source, String property, @Nullable Object prevValue, @Nullable Object value)
    {
        Integer newValue = null;
        if (value != null) {
            if (value instanceof String) {
                // Text that cannot be parsed returns an empty string at once, so it skips the
                // negative check and shows no notification.
                try {
                    newValue = Integer.valueOf((String) value);
                }
                catch (NumberFormatException ne) {
                    // the text is not a number
                    return "";
                }
            }
            else if (value instanceof Integer) {
                newValue = (Integer) value;
            }

            // Zero passes; only values below zero are reported and cleared to null.
            if (newValue != null && newValue < 0) {
                frame.showNotification(
                        messages.getMainMessage("validationFail"),
                        messages.getMessage(DurationValueChangingListener.class, "duration.negativeValueError"),
                        IFrame.NotificationType.TRAY);
                newValue = null;
            }
        }
        // An Integer input gives back an Integer, and any other input gives back a String or null.
        // For example, "12" gives "12", "-5" gives null after the warning, and a value that is
        // neither String nor Integer gives null.
        return (value instanceof Integer) ? newValue : ((newValue == null) ? null : newValue.toString());
    }

}
