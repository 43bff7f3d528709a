/*
 * Round-trips account and assistant settings through ConfigWorker's XML files: saveToXml and
 * saveReminderConfigToXml write to the fixed paths USERS_CONF_PATH and ASSISTANT_CONF_PATH, and
 * the read methods rebuild objects from them. The tests check that passwords on disk differ from
 * their plain text, that saving leaves the live objects' passwords unchanged, and that scanner
 * settings survive the round trip. Both account tests write the same users file, so each read
 * depends on the save just before it.
 */
package com.telsaria.thesis.reminder.forNewReminder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigWorkerTest {

    @Test
    void accountsAreWrittenWithEncodedPasswordsAndReadBack() throws Exception {
        Config config = new Config();
        config.setUrl("http://127.0.0.1:8080/app");
        config.setLogin("jdoe");
        // A Cyrillic password checks that non-ASCII characters survive the encoding on write and
        // the decoding on read.
        config.setPassword("пароль-1");
        config.setProxyPassword("proxy-secret");
        config.setProxyPort(3128);
        config.setNumberConfig(2);
        config.setReadTimeout(1000);
        List<Config> configs = new ArrayList<>();
        configs.add(config);

        ConfigWorker.saveToXml(configs);

        // The file is decoded as UTF-8 so that searching for the Cyrillic text compares the same
        // characters; only the main password is checked for plain storage here.
        String xml = new String(java.nio.file.Files.readAllBytes(new File(ConfigWorker.USERS_CONF_PATH).toPath()), "UTF-8");
        assertFalse(xml.contains("пароль-1"), "password must not be stored as plain text");

        List<Config> read = ConfigWorker.readFromXml();
        // One account is saved, so exactly one must be read back.
        assertEquals(1, read.size());
        Config back = read.get(0);
        assertEquals("http://127.0.0.1:8080/app", back.getUrlString());
        assertEquals("jdoe", back.getLogin());
        assertEquals("пароль-1", back.getPassword());
        assertEquals("proxy-secret", back.getProxyPassword());
        assertEquals(3128, back.getProxyPort());
        assertEquals(2, back.getNumberConfig());
        // a read timeout under a minute is raised to one minute on reading
        assertEquals(60000, back.getReadTimeout());
    }

    @Test
    void savingKeepsPlainPasswordsInTheLiveAccounts() throws Exception {
        Config config = new Config();
        config.setUrl("http://127.0.0.1:8080/app");
        config.setPassword("secret-1");
        config.setProxyPassword("proxy-secret");

        ConfigWorker.saveToXml(new ArrayList<>(Collections.singletonList(config)));

        // If saveToXml encoded the passwords in place, the running accounts would afterwards log
        // in with the encoded text instead of the real password.
        assertEquals("secret-1", config.getPassword());
        assertEquals("proxy-secret", config.getProxyPassword());
    }

    @Test
    void assistantSettingsWithScannerSettingsAreReadBack() throws Exception {
        ReminderConfig reminderConfig = new ReminderConfig();
        reminderConfig.setLocale("en");
        reminderConfig.setUniqNumber("u-1");
        ScannerSettingsConfig scanner = new ScannerSettingsConfig();
        scanner.setScannerName("scanner 1");
        scanner.setMode("2");
        scanner.setResolution("300");
        scanner.setSource("FLATBED");
        reminderConfig.setScannerConfigList(Collections.singletonList(scanner));

        ConfigWorker.saveReminderConfigToXml(reminderConfig);
        ReminderConfig back = ConfigWorker.readReminderConfigFromXml();

        assertEquals("en", back.getLocale());
        assertEquals("u-1", back.getUniqNumber());
        // The port is never set in this test, so this pins the value that reading returns without
        // an explicit setting.
        assertEquals(27951, back.getOfficeActionsHttpServerPort());
        assertEquals(1, back.getScannerConfigList().size());
        ScannerSettingsConfig scannerBack = back.getScannerConfigList().get(0);
        assertEquals("scanner 1", scannerBack.getScannerName());
        assertEquals("2", scannerBack.getMode());
        assertEquals("300", scannerBack.getResolution());
        assertEquals("FLATBED", scannerBack.getSource());
        // The save must have created the assistant file at its fixed path, not just kept the
        // values in memory.
        assertTrue(new File(ConfigWorker.ASSISTANT_CONF_PATH).exists());
    }
}
