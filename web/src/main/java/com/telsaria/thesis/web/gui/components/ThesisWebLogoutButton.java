/*
 * Adds before-logout callbacks to the logout button: each listener in the set gets beforeLogout
 * before the base logout runs. Being a HashSet, it registers the same listener only once and calls
 * listeners in no fixed order. An exception from a listener stops the loop before the base logout
 * is reached.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.web.gui.components.mainwindow.WebLogoutButton;
import com.telsaria.thesis.gui.components.ThesisLogoutButton;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ThesisWebLogoutButton extends WebLogoutButton implements ThesisLogoutButton {
    protected Set<BeforeLogoutUiListener> logoutListeners = new HashSet<>();

    @Override
    public void logout() {
        fireBeforeLogoutListener();
        super.logout();
    }

    @Override
    public void addLogoutListener(BeforeLogoutUiListener listener) {
        logoutListeners.add(listener);
    }

    @Override
    public void removeLogoutListener(BeforeLogoutUiListener listener) {
        if (logoutListeners.contains(listener)) {
            logoutListeners.remove(listener);
        }
    }

    protected void fireBeforeLogoutListener() {
        Iterator<BeforeLogoutUiListener> iterator = logoutListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().beforeLogout();
        }
    }
}
