package com.telsaria.thesis.reminder.ws.utils;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.lang.reflect.InvocationTargetException;

/**
 * Reads string values of the Windows registry (through JNA). The root key is given by its
 * numeric handle: 0x80000001 is HKEY_CURRENT_USER, 0x80000002 is HKEY_LOCAL_MACHINE.
 */
public class WinRegistry {

    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    /**
     * Key of the assistant's settings, written by its installer and by RegistryHelper.
     */
    public static final String PATH = "Software\\Telsaria\\Config";

    /**
     * Value under PATH telling whether the assistant was installed for the current user or for all
     * users (ReminderConfig.CURRENT_USER / ReminderConfig.ALL_USERS).
     */
    public static final String INSTALL_MODE = "InstallMode";

    public static WinReg.HKEY toHKey(int hkey) {
        switch (hkey) {
            case HKEY_CURRENT_USER:
                return WinReg.HKEY_CURRENT_USER;
            case HKEY_LOCAL_MACHINE:
                return WinReg.HKEY_LOCAL_MACHINE;
            default:
                throw new IllegalArgumentException("hkey=" + hkey);
        }
    }

    /**
     * The string value valueName of the key path, or null when the key or the value is missing.
     */
    public static String readString(int hkey, String path, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        WinReg.HKEY root = toHKey(hkey);
        if (!Advapi32Util.registryKeyExists(root, path) || !Advapi32Util.registryValueExists(root, path, valueName)) {
            return null;
        }
        return Advapi32Util.registryGetStringValue(root, path, valueName);
    }
}
