/*
 * Contract for registering a shortcut listener, returning a registration handle.
 */
package com.telsaria.thesis.web.app;

import com.vaadin.event.ShortcutListener;
import com.vaadin.shared.Registration;

public interface GlobalShortcutRegistrar {

    public Registration registerGlobalShortcut(ShortcutListener shortcut);

}
