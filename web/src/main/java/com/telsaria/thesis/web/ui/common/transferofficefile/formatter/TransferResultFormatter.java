/*
 * Turns the raw transfer result "permissible" into the localized "performed" message; every other
 * value is returned as a string.
 */
package com.telsaria.thesis.web.ui.common.transferofficefile.formatter;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Formatter;

public class TransferResultFormatter implements Formatter {
    @Override
    public String format(Object value) {
        if ("permissible".equals(value)) {
            return AppBeans.<Messages>get(Messages.class).getMessage(getClass(), "performed");
        } else return (String) value;
    }
}
