/*
 * Shows whether any value is present as a localized true or false caption.
 */
package com.telsaria.thesis.gui.components.formatter;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Formatter;

public class NotNullFormatter implements Formatter {

    public String format(Object value) {
        Messages messages = AppBeans.get(Messages.NAME);
        // Only null gives the false caption; any object, even Boolean.FALSE, gives the true one.
        return value != null ?
                messages.getMessage(getClass(), "Formatter.true") :
                messages.getMessage(getClass(), "Formatter.false");
    }
}
