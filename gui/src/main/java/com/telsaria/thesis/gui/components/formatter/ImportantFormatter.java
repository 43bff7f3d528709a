/*
 * Formats a Boolean into a localized caption looked up with this class's message keys.
 */
package com.telsaria.thesis.gui.components.formatter;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Formatter;

public class ImportantFormatter implements Formatter {

    @Override
    public String format(Object value) {
        Boolean b = (Boolean) value;
        Messages messages = AppBeans.get(Messages.NAME);
        // Null and false share the false caption, so the column never shows a blank.
        if ((b != null) && b) {
            return messages.getMessage(getClass(), "Formatter.true");
        }
        return messages.getMessage(getClass(), "Formatter.false");
    }

}
