/*
 * Renders a Boolean as a localized notification caption, using its own Notify keys rather than the
 * Formatter ones.
 */
package com.telsaria.thesis.gui.components.formatter;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Formatter;

@Deprecated
public class NotifyFormatter implements Formatter {
    @Override
    public String format(Object value) {
        Boolean b = (Boolean) value;
        Messages messages = AppBeans.get(Messages.class);
        // A null value is treated like false.
        if ((b != null) && b) {
            return messages.getMessage(getClass(), "Notify.true");
        }
        return messages.getMessage(getClass(), "Notify.false");
    }
}
