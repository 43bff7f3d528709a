/*
 * Renders a Boolean as a localized caption from the message pack resolved against this class.
 */
package com.telsaria.thesis.gui.components.formatter;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Formatter;

public class CommonBooleanFormatter implements Formatter {
    @Override
    public String format(Object value) {
        Boolean b = (Boolean) value;
        Messages messages = AppBeans.get(Messages.NAME);
        // Null falls through to the false caption; a non-Boolean value fails the cast above.
        if ((b != null) && b) {
            return messages.getMessage(getClass(), "Formatter.true");
        }
        return messages.getMessage(getClass(), "Formatter.false");
    }

}
