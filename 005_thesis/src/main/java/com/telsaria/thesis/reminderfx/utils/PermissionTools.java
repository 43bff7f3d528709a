package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.reminder.ws.common.OSValidator;

import com.sun.jna.platform.win32.Advapi32Util;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Whether the assistant runs with administrator rights, which writing for all users (HKLM, the
 * install folder) needs.
 */
public class PermissionTools {

    private static Logger log = LogManager.getLogger(PermissionTools.class);

    /**
     * True on Windows when the process runs as an administrator; false elsewhere.
     */
    public static boolean isAdmin() {
        if (!OSValidator.isWindows()) {
            return false;
        }
        try {
            return Advapi32Util.isCurrentProcessElevated();
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            log.debug(e.getMessage(), e);
            return false;
        }
    }
}
