/*
 * Declares one setter through which a window is given the Command to run on close.
 */
package com.telsaria.thesis.reminderfx.windows.common;

import com.telsaria.thesis.reminder.ui.common.Command;

public interface CancelWindowListener {
    public void setOnCloseCommand(Command onClose);
}
