/*
 * Maps the assistant's settings beans onto registry values through JNA. readFields and writeFields
 * turn each XmlElement-annotated field into a string value named after its element, so the
 * registry follows the beans' XML binding. The public methods add what that mapping leaves out:
 * Base64 passwords, the account number in the key path, the Windows-login identity and the scanner
 * subkeys. Settings go only under HKCU; HKLM is used just for the all-users Run entry.
 */
package com.telsaria.thesis.reminder.forNewReminder;

import com.telsaria.thesis.reminder.ws.utils.WinRegistry;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps the assistant's settings in the Windows registry, beside the XML files of ConfigWorker.
 * Under HKCU\Software\Telsaria\Config the server accounts are subkeys "0", "1", ... (config number
 * minus one) and the assistant's own settings are the subkey "Assistant"; each setting is a string
 * value named like its element in the XML file, passwords in Base64 as in the XML file.
 * Earlier versions kept the account settings as values "name" + number right under the key.
 */
public class RegistryHelper {

    private static Logger log = Logger.getLogger(RegistryHelper.class);

    public static final String UTF8 = "UTF-8";
    public static final String ASSISTANT_KEY = "Assistant";
    public static final String SCANNERS_KEY = "scannerConfigList";
    public static final String INST_PATH = "InstPath";
    public static final String RUN_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    public static final String RUN_VALUE = "TezisAssistant";

    private static final WinReg.HKEY HKCU = WinReg.HKEY_CURRENT_USER;
    private static final WinReg.HKEY HKLM = WinReg.HKEY_LOCAL_MACHINE;

    /**
     * Encodes the string's bytes in the given charset as Base64; passwords use UTF8 here, together
     * with the decoding method below.
     */
    public static String getBase64StringFromString(String value, String charset) throws UnsupportedEncodingException {
        return Base64.encodeBase64String(value.getBytes(charset));
    }

    /**
     * Inverse of getBase64StringFromString: turns the Base64 text back into bytes, then into a
     * string in the given charset.
     */
    public static String getStringBase64FromString(String value, String charset) throws UnsupportedEncodingException {
        return new String(Base64.decodeBase64(value), charset);
    }

    private static String configPath(String num) {
        return WinRegistry.PATH + "\\" + num;
    }

    public static List<Config> loadConfigFromRegister() {
        // Returns null both here and for a key with no accounts, so this method never returns an
        // empty list.
        if (!Advapi32Util.registryKeyExists(HKCU, WinRegistry.PATH)) {
            return null;
        }
        List<Config> configs = new ArrayList<>();
        // Probes subkeys "0", "1", ... up to the first missing one, so a gap ends the list: with
        // "0" and "2" present but not "1", only "0" is loaded.
        for (int num = 0; Advapi32Util.registryKeyExists(HKCU, configPath(String.valueOf(num))); num++) {
            configs.add(loadConfigFromRegistryByNum(num));
        }
        return configs.isEmpty() ? null : configs;
    }

    public static Config loadConfigFromRegistryByNum(int num) {
        String path = configPath(String.valueOf(num));
        if (!Advapi32Util.registryKeyExists(HKCU, path)) {
            return null;
        }
        Config config = new Config();
        readFields(path, config);
        // Subkey "0" gives config number 1.
        config.setNumberConfig(num + 1);
        try {
            // readFields left the stored Base64 text in the password fields; these lines replace
            // it with the decoded text.
            config.setPassword(getStringBase64FromString(config.getPassword(), UTF8));
            config.setProxyPassword(getStringBase64FromString(config.getProxyPassword(), UTF8));
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }
        // With Windows login the stored login and domain are ignored in favour of the OS user name
        // and USERDNSDOMAIN, which is null when that variable is unset.
        if (config.isUseWindowsLogin()) {
            config.setLogin(System.getProperty("user.name"));
            config.setDomain(System.getenv("USERDNSDOMAIN"));
        }
        return config;
    }

    public static ReminderConfig loadReminderConfigFromRegister() {
        String path = WinRegistry.PATH + "\\" + ASSISTANT_KEY;
        if (!Advapi32Util.registryKeyExists(HKCU, path)) {
            return null;
        }
        ReminderConfig reminderConfig = new ReminderConfig();
        readFields(path, reminderConfig);
        String scannersPath = path + "\\" + SCANNERS_KEY;
        if (Advapi32Util.registryKeyExists(HKCU, scannersPath)) {
            List<ScannerSettingsConfig> scanners = new ArrayList<>();
            // Makes one ScannerSettingsConfig per subkey, in the order the registry lists them;
            // without the scanner subkey the list stays as ReminderConfig sets it.
            for (String key : Advapi32Util.registryGetKeys(HKCU, scannersPath)) {
                ScannerSettingsConfig scanner = new ScannerSettingsConfig();
                readFields(scannersPath + "\\" + key, scanner);
                scanners.add(scanner);
            }
            reminderConfig.setScannerConfigList(scanners);
        }
        return reminderConfig;
    }

    public static void writeAllConfigsToRegistry(List<Config> configs) {
        for (Config config : configs) {
            // Config number N is written to subkey N-1. Accounts missing from the list keep their
            // subkeys until removeByNum deletes them.
            String path = configPath(String.valueOf(config.getNumberConfig() - 1));
            Advapi32Util.registryCreateKey(HKCU, path);
            writeFields(path, config);
            try {
                // Runs after writeFields, so these Base64 values replace any plain text written
                // under the same names; a null password becomes an empty string before it is
                // encoded.
                Advapi32Util.registrySetStringValue(HKCU, path, "password",
                        getBase64StringFromString(StringUtils.defaultString(config.getPassword()), UTF8));
                Advapi32Util.registrySetStringValue(HKCU, path, "proxyPassword",
                        getBase64StringFromString(StringUtils.defaultString(config.getProxyPassword()), UTF8));
            } catch (UnsupportedEncodingException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    public static void writeReminderConfigToRegistry(ReminderConfig reminderConfig) {
        String path = WinRegistry.PATH + "\\" + ASSISTANT_KEY;
        Advapi32Util.registryCreateKey(HKCU, path);
        writeFields(path, reminderConfig);
        String scannersPath = path + "\\" + SCANNERS_KEY;
        // Deletes the old scanner subkeys before their parent, because a registry key that still
        // has subkeys cannot be deleted; this drops scanners that are no longer in the list.
        if (Advapi32Util.registryKeyExists(HKCU, scannersPath)) {
            for (String key : Advapi32Util.registryGetKeys(HKCU, scannersPath)) {
                Advapi32Util.registryDeleteKey(HKCU, scannersPath + "\\" + key);
            }
            Advapi32Util.registryDeleteKey(HKCU, scannersPath);
        }
        // A null list leaves no scanner key and an empty list leaves an empty one; scanners get
        // subkeys "0", "1", ... in list order.
        if (reminderConfig.getScannerConfigList() != null) {
            Advapi32Util.registryCreateKey(HKCU, scannersPath);
            int i = 0;
            for (ScannerSettingsConfig scanner : reminderConfig.getScannerConfigList()) {
                String scannerPath = scannersPath + "\\" + i++;
                Advapi32Util.registryCreateKey(HKCU, scannerPath);
                writeFields(scannerPath, scanner);
            }
        }
    }

    /**
     * Removes the subkey of the account with the given number (config number minus one).
     */
    public static void removeByNum(String num) {
        String path = configPath(num);
        if (Advapi32Util.registryKeyExists(HKCU, path)) {
            Advapi32Util.registryDeleteKey(HKCU, path);
        }
    }

    /**
     * Removes the values "name" + num that earlier versions kept right under the settings key.
     */
    public static void removeOldConfigParamsByNum(String num) {
        if (!Advapi32Util.registryKeyExists(HKCU, WinRegistry.PATH)) {
            return;
        }
        for (Field field : Config.class.getDeclaredFields()) {
            XmlElement element = field.getAnnotation(XmlElement.class);
            // For an element named host and num "2" this deletes the value host2; values for other
            // numbers stay.
            if (element != null && Advapi32Util.registryValueExists(HKCU, WinRegistry.PATH, element.name() + num)) {
                Advapi32Util.registryDeleteValue(HKCU, WinRegistry.PATH, element.name() + num);
            }
        }
    }

    public static boolean isRunWithWindows() {
        return Advapi32Util.registryValueExists(HKCU, RUN_PATH, RUN_VALUE);
    }

    public static boolean isHKLMRunWithWindows() {
        return Advapi32Util.registryValueExists(HKLM, RUN_PATH, RUN_VALUE);
    }

    public static void setRunWithWindows(boolean run) {
        setRun(HKCU, run);
    }

    public static void setRunWithWindowsForAllUsers(boolean run) {
        setRun(HKLM, run);
    }

    private static void setRun(WinReg.HKEY root, boolean run) {
        if (run) {
            // Registers the running process's executable, quoted so that a path with spaces stays
            // one command.
            String command = ProcessHandle.current().info().command().orElse("");
            Advapi32Util.registrySetStringValue(root, RUN_PATH, RUN_VALUE, "\"" + command + "\"");
        } else if (Advapi32Util.registryValueExists(root, RUN_PATH, RUN_VALUE)) {
            Advapi32Util.registryDeleteValue(root, RUN_PATH, RUN_VALUE);
        }
    }

    /**
     * The folder the assistant was installed into, as its installer wrote it under HKCU
     * (0x80000001) or HKLM (0x80000002); null when it is not there.
     */
    public static String getInstPath(int hkey) {
        try {
            return WinRegistry.readString(hkey, WinRegistry.PATH, INST_PATH);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private static void writeFields(String path, Object bean) {
        for (Field field : bean.getClass().getDeclaredFields()) {
            XmlElement element = field.getAnnotation(XmlElement.class);
            // List fields are skipped: no single string value holds them, and the scanner list has
            // its own subkeys.
            if (element == null || List.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(bean);
                // Null is stored as an empty string and other values through toString, e.g. true
                // as "true" and 8080 as "8080", which readFields parses back by the field's type.
                Advapi32Util.registrySetStringValue(HKCU, path, element.name(), value == null ? "" : value.toString());
            } catch (IllegalAccessException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    private static void readFields(String path, Object bean) {
        for (Field field : bean.getClass().getDeclaredFields()) {
            XmlElement element = field.getAnnotation(XmlElement.class);
            // Only the bean class's own declared fields are seen; a field without a stored value
            // keeps its default.
            if (element == null || !Advapi32Util.registryValueExists(HKCU, path, element.name())) {
                continue;
            }
            String text = Advapi32Util.registryGetStringValue(HKCU, path, element.name());
            try {
                field.setAccessible(true);
                Class<?> type = field.getType();
                // String fields take the text even when it is empty, while other types skip empty
                // text and keep their default, so an int stored from null is never parsed.
                if (type == String.class) {
                    field.set(bean, text);
                } else if (StringUtils.isEmpty(text)) {
                    continue;
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(bean, Boolean.valueOf(text));
                } else if (type == int.class || type == Integer.class) {
                    field.set(bean, Integer.valueOf(text));
                } else if (type == URL.class) {
                    field.set(bean, new URL(text));
                } else if (type.isEnum()) {
                    // Needs the exact constant name, which matches what writeFields stored
                    // whenever the enum's toString returns its name.
                    field.set(bean, Enum.valueOf(type.asSubclass(Enum.class), text));
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
