/*
 * Displays a transfer status by looking up its raw value in a supplied map of transfer actions and
 * showing that action's caption; values with no entry in the map are returned as strings.
 */
package com.telsaria.thesis.web.ui.common.transferofficefile.formatter;

import com.telsaria.cuba.gui.components.Formatter;
import com.telsaria.thesis.web.ui.common.transferofficefile.TransferOfficeFileForm;

import java.util.Map;

public class TransferStatusFormatter implements Formatter {
    protected Map<String, TransferOfficeFileForm.TransferAction> actionMap;

    public TransferStatusFormatter(Map<String, TransferOfficeFileForm.TransferAction> actionMap) {
        this.actionMap = actionMap;
    }

    @Override
    public String format(Object value) {
        TransferOfficeFileForm.TransferAction action = actionMap.get(value);
        if (action != null) {
            return action.getCaption();
        }
        return (String) value;
    }
}
