/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.gui.components.Action;

/** Shows message and option dialogs in the current UI. */
public interface Dialogs {

    String NAME = "cuba_Dialogs";

    OptionDialogBuilder createOptionDialog();

    MessageDialogBuilder createMessageDialog();

    enum MessageType {
        CONFIRMATION, WARNING
    }

    /** A dialog with a message and buttons of actions. */
    interface OptionDialogBuilder {
        OptionDialogBuilder withCaption(String caption);

        String getCaption();

        OptionDialogBuilder withMessage(String message);

        String getMessage();

        OptionDialogBuilder withType(MessageType type);

        OptionDialogBuilder withContentMode(com.telsaria.cuba.gui.components.ContentMode contentMode);

        OptionDialogBuilder withActions(Action... actions);

        Action[] getActions();

        void show();
    }

    /** A dialog with a message and an OK button. */
    interface MessageDialogBuilder {
        MessageDialogBuilder withCaption(String caption);

        String getCaption();

        MessageDialogBuilder withMessage(String message);

        String getMessage();

        MessageDialogBuilder withType(MessageType type);

        MessageDialogBuilder withContentMode(com.telsaria.cuba.gui.components.ContentMode contentMode);

        void show();
    }
}
