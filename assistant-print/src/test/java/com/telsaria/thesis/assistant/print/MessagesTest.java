package com.telsaria.thesis.assistant.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/**
 * The printing windows' texts: init hands the file chooser its texts in the user's language.
 */
class MessagesTest {

    @Test
    void theFileChoosersNewFolderAndListTooltipsAreInTheUsersLanguage() {
        Messages.init("ru");

        assertEquals("Создать папку", UIManager.get("FileChooser.newFolderToolTipText"));
        assertEquals("Список", UIManager.get("FileChooser.listViewButtonToolTipText"));
    }
}
