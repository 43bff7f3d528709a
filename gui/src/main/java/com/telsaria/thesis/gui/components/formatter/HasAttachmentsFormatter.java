/*
 * Shows a Boolean as a localized true or false caption keyed by this class.
 */
package com.telsaria.thesis.gui.components.formatter;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Formatter;

public class HasAttachmentsFormatter implements Formatter {

    @Override
    public String format(Object value) {
        Messages messages = AppBeans.get(Messages.NAME);
        Boolean b = (Boolean) value;
        // Null is treated as false; because getClass() is used, a subclass would resolve the keys
        // against its own pack.
        if ((b != null) && b)
            return messages.getMessage(getClass(), "Formatter.true");
        else
            return messages.getMessage(getClass(), "Formatter.false");
    }

}
