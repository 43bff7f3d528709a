/*
 * Reads string, boolean and integer settings from the Windows registry through JNA, trying the
 * current user's hive first and then the local machine hive. Each typed getter goes through
 * getStringKey, which falls back to a caller default when every lookup is empty or blank. The two
 * registry helpers open a key with an explicit access mask, read from it, and close the handle in
 * a finally block.
 */
package com.telsaria.thesis.reminder.ws.utils;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RegisterUtils {

	private static Logger log = Logger.getLogger( RegisterUtils.class );
	
	public static String getStringKey(String key, String path) {
		// Uses an empty default, so a missing value comes back as an empty string rather than
		// null.
		return getStringKey(key, path, "");
	}
	
	public static String getStringKey(String key, String path, String default_value) {
		String result = null;
		try {
			// 0x80000001 is HKEY_CURRENT_USER
			result = WinRegistry.readString(0x80000001, path, key);
			if(StringUtils.isEmpty(result)){
				log.debug("Key " + key + " not found in HKCU registry " + "\"HKEY_CURRENT_USER\\Software\\Haulmont\\Config\"");
				try {
					// Reads the 64-bit view of HKEY_LOCAL_MACHINE first; a missing key or value
					// surfaces as an exception, which is only logged.
					result = RegisterUtils.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, path, WinNT.KEY_WOW64_64KEY | WinNT.KEY_READ, key);
				} catch (Exception ex) {
					log.debug("Key " + key + " not found in HKLM registry \"HKEY_LOCAL_MACHINE\\Software\\Wow6432Node\\Telsaria\\Config\"");
				}
				// The 32-bit view is tried only if the 64-bit view gave nothing.
				if(StringUtils.isEmpty(result)){
					try {
						result = RegisterUtils.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, path, WinNT.KEY_WOW64_32KEY | WinNT.KEY_READ, key);
					} catch (Exception ex) {
						log.debug("Key " + key + " not found in HKLM registry \"HKEY_LOCAL_MACHINE\\Software\\Telsaria\\Config\"");
					}
				}
			}
		} catch (IllegalAccessException e) {
			log.error(e.getMessage(), e);
		} catch (InvocationTargetException e) {
			log.error(e.getMessage(), e);
		}
		// A value that is only whitespace, such as "  ", counts as absent and yields
		// default_value.
		return StringUtils.isNotBlank(result) ? result : default_value;
	}
	
	public static boolean getBooleanKey(String key, String path, boolean default_value) {
		key = getStringKey(key, path);
		if (StringUtils.isNotBlank(key)) {
			// parseBoolean ignores case: "TRUE" gives true, while "yes" or "1" give false rather
			// than the default.
			return Boolean.parseBoolean(key);
		} else {
			return default_value;
		}
	}
	
	public static int getIntegerKey(String key, String path, int default_value) {
		key = getStringKey(key, path);
		if (StringUtils.isNotBlank(key)) {
			try {
				// A non-numeric value such as "12a" is logged and replaced by default_value.
				return Integer.parseInt(key);
			} catch (NumberFormatException e) {
				log.error(e.getMessage(), e);
				return default_value;
			}
		} else {
			return default_value;
		}
	}
	
    public static String registryGetStringValue(WinReg.HKEY root, String key, int secDescriptor, String value) {

        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        int rc = Advapi32.INSTANCE.RegOpenKeyEx(root, key, 0, secDescriptor, phkKey);
        if (rc != W32Errors.ERROR_SUCCESS) {
            throw new Win32Exception(rc);
        }
        try {
            // Closing runs even when the read fails; a failing close throws from the finally block
            // and replaces the read's result or exception.
            return Advapi32Util.registryGetStringValue(phkKey.getValue(), value);
        } finally {
            rc = Advapi32.INSTANCE.RegCloseKey(phkKey.getValue());
            if (rc != W32Errors.ERROR_SUCCESS) {
                throw new Win32Exception(rc);
            }
        }
    }
    
    public static String[] registryGetKeys(WinReg.HKEY root, String keyPath, int secDescriptor) {
        WinReg.HKEYByReference phkKey = new WinReg.HKEYByReference();
        int rc = Advapi32.INSTANCE.RegOpenKeyEx(root, keyPath, 0, secDescriptor, phkKey);
        if (rc != W32Errors.ERROR_SUCCESS) {
            throw new Win32Exception(rc);
        }
        try {
            return Advapi32Util.registryGetKeys(phkKey.getValue());
        } finally {
            rc = Advapi32.INSTANCE.RegCloseKey(phkKey.getValue());
            if (rc != W32Errors.ERROR_SUCCESS) {
                throw new Win32Exception(rc);
            }
        }
    }
    
    
}
