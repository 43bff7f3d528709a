/*
 * Checks that pressing the settings dialog's scan button gives the result "scan" and saves the
 * chosen resolution for the first listed scanner. The scanner's saved settings are removed first,
 * the dialog is driven on the Swing event thread, and the saved settings are read back afterwards.
 */
package com.telsaria.thesis.assistant.scanning.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telsaria.thesis.assistant.scanning.Messages;
import com.telsaria.thesis.reminder.forNewReminder.ScannerSettingsConfig;
import com.telsaria.thesis.reminder.ws.ReminderWSClient;

import eu.gnome.morena.Manager;
import eu.gnome.morena.Scanner;

import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The scanning settings dialog of the macOS scan, played with the stand-in scanner.
 */
class ScannerSettingDialogTest {

    @Test
    void scanButtonActionScansAndStoresTheSettings() throws Exception {
        Messages.init("en");
        // The first device that the Manager lists is cast to Scanner, so the test needs at least
        // one device to be listed.
        Scanner scanner = (Scanner) Manager.getInstance().listDevices().get(0);
        // The scanner has no stored settings yet.
        List<ScannerSettingsConfig> stored = ReminderWSClient.getInstance().getReminderConfig().getScannerConfigList();
        // The list can be null, and removeIf is skipped then. Matching uses scanner.toString()
        // against the saved scanner name, the same key the lookup below uses.
        if (stored != null) {
            stored.removeIf(config -> scanner.toString().equals(config.getScannerName()));
        }

        // A one-element array lets the lambda hand the dialog out, since a lambda can only capture
        // effectively final locals.
        ScannerSettingDialog[] dialog = new ScannerSettingDialog[1];
        // invokeAndWait builds the dialog on the event thread and blocks until the click's action
        // has run, and the assertions depend on that.
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new ScannerSettingDialog(null, scanner);
            // An Integer is selected here, but the saved resolution is compared as the string
            // "300".
            dialog[0].resolutionComboBox.setSelectedItem(300);
            // As the keyboard does: the button's action, no mouse press.
            dialog[0].okButton.doClick();
        });

        assertEquals("scan", dialog[0].getResult());
        ScannerSettingsConfig settings = null;
        // If several saved entries match, the last one wins.
        for (ScannerSettingsConfig config : ReminderWSClient.getInstance().getReminderConfig().getScannerConfigList()) {
            if (scanner.toString().equals(config.getScannerName())) {
                settings = config;
            }
        }
        assertNotNull(settings);
        assertEquals("300", settings.getResolution());
    }
}
