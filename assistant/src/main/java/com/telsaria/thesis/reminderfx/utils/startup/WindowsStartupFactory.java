/*
 * Turns launch with Windows on or off through RegistryHelper.
 */
package com.telsaria.thesis.reminderfx.utils.startup;

import com.telsaria.thesis.reminder.forNewReminder.RegistryHelper;
import com.telsaria.thesis.reminderfx.utils.PermissionTools;

public class WindowsStartupFactory  extends StartupFactory{

    @Override
    public void switchOnStartup() {
        // When PermissionTools.isAdmin() is true the ForAllUsers variant is called, otherwise the
        // per-user one; switchOffStartup makes the same choice with false.
        if (PermissionTools.isAdmin()) {
            RegistryHelper.setRunWithWindowsForAllUsers(true);
        } else {
            RegistryHelper.setRunWithWindows(true);
        }
    }

    @Override
    public void switchOffStartup() {
        if (PermissionTools.isAdmin()) {
            RegistryHelper.setRunWithWindowsForAllUsers(false);
        } else {
            RegistryHelper.setRunWithWindows(false);
        }
    }
}
