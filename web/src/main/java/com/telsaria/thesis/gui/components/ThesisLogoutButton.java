package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.mainwindow.LogoutButton;

/**
 * An extension point that allows handling logout process
 * in various UI components
 */
public interface ThesisLogoutButton extends LogoutButton {
    /**
     * Callback run before logout starts, so the UI can react first.
     */
    interface BeforeLogoutUiListener {
        void beforeLogout();
    }

    void  addLogoutListener(BeforeLogoutUiListener beforeLogoutUiListener);

    void  removeLogoutListener(BeforeLogoutUiListener beforeLogoutUiListener);

    /**
     * Triggers logout, notifying the registered listeners.
     */
    void logout();
}
