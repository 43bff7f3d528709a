package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.reminder.ws.common.OSValidator;

import com.sun.jna.platform.win32.Advapi32Util;

/**
 * Whether the assistant runs with administrator rights, which writing for all users (HKLM, the
 * install folder) needs.
 */
public class PermissionTools {

    /**
     * True on Windows when the process runs elevated; false elsewhere.
     */
    public static boolean isAdmin() {
        return OSValidator.isWindows() && Advapi32Util.isCurrentProcessElevated();
    }
}
