/*
 * Checks that Messages.init with "ru" and SignatureApplet's class sets the Swing file chooser's
 * new-folder and list-view tooltips to their Russian texts in UIManager.
 */
package com.telsaria.thesis.assistant.utils;

import com.telsaria.thesis.assistant.signature.SignatureApplet;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MessagesTest {

    @Test
    void theFileChooserTakesTheNewFolderAndListTooltipsOfTheLanguage() {
        Messages.init("ru", SignatureApplet.class);
        assertEquals("Создать папку", UIManager.get("FileChooser.newFolderToolTipText"));
        assertEquals("Список", UIManager.get("FileChooser.listViewButtonToolTipText"));
    }
}
