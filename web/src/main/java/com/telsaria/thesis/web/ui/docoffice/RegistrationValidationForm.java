package com.telsaria.thesis.web.ui.docoffice;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Window;

/**
 * Asks whether a document whose numbers, date and sender match an already registered one is to be
 * registered again (the parameters are the outcome number and date, the sender, the income number).
 */
public class RegistrationValidationForm extends AbstractWindow {

    protected boolean registreted;

    /** Whether the user chose to register the document anyway. */
    public boolean isRegistreted() {
        return registreted;
    }

    public void register() {
        registreted = true;
        close(Window.COMMIT_ACTION_ID);
    }

    public void cancel() {
        close(Window.CLOSE_ACTION_ID);
    }
}
