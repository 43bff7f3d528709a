/*
 * Renders a transfer count for display, appending a localized suffix to Integer values only.
 */
package com.telsaria.thesis.web.ui.common.transferofficefile.formatter;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Formatter;

public class TransferCountSuffixFormatter implements Formatter {
    @Override
    public String format(Object value) {
        if (value instanceof Integer) {
            // The suffix is the countSuffix message of this class's message pack, placed after one
            // space, e.g. 3 becomes "3" plus a space and that message.
            return value.toString() + " " + AppBeans.<Messages>get(Messages.class).getMessage(getClass(), "countSuffix");
        } else {
            return value.toString();
        }
    }
}
