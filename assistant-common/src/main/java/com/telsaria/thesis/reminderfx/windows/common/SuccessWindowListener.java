/*
 * Declares one setter through which a window is given the Command to run on success.
 */
package com.telsaria.thesis.reminderfx.windows.common;

import com.telsaria.thesis.reminder.ui.common.Command;

public interface SuccessWindowListener {
    public void setOnSuccessCommand(Command onSuccess);
}
