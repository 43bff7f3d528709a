/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.security.listeners;

import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.web.security.events.AppLoggedInEvent;

import javax.inject.Inject;

import org.springframework.context.ApplicationListener;

/** Reacts to a login: subclasses make a user flagged to change the password do so. */
public abstract class ChangePasswordAfterLoginListener implements ApplicationListener<AppLoggedInEvent> {

    @Inject
    protected WindowConfig windowConfig;
}
