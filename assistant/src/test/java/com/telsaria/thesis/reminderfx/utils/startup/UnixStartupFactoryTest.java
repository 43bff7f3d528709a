/*
 * Checks, with one real round trip on the file system, that the startup factory for this platform
 * writes the Linux autostart desktop entry under user.home and then deletes it.
 */
package com.telsaria.thesis.reminderfx.utils.startup;

import com.telsaria.thesis.reminderfx.utils.ReminderConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Autostart on Linux: switching it on writes the desktop entry under ~/.config/autostart,
 * switching it off removes it (user.home is a folder under target, see the pom).
 */
class UnixStartupFactoryTest {

    @Test
    void autostartEntryIsWrittenAndRemoved() throws Exception {
        File home = new File(System.getProperty("user.home"));
        new File(home, ".config").mkdirs();
        File entry = new File(ReminderConstants.PATH_FOR_LINUX_AUTOSTART);
        // Ensures the constant resolves under user.home, so the test writes only inside the test
        // home.
        assertTrue(entry.getPath().startsWith(home.getPath()));
        // Removes an entry left by an earlier run, so isFile below proves that switchOnStartup
        // wrote it.
        Files.deleteIfExists(entry.toPath());

        StartupFactory factory = StartupFactory.createFactory();
        // createFactory picks the factory by platform; this test expects the Unix one.
        assertTrue(factory instanceof UnixStartupFactory);

        factory.switchOnStartup();
        assertTrue(entry.isFile());
        String text = new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("[Desktop Entry]"));
        // The Exec line starts java and names assistant.jar.
        assertTrue(text.contains("Exec=java ") && text.contains("assistant.jar"));

        factory.switchOffStartup();
        assertFalse(entry.exists());
    }
}
