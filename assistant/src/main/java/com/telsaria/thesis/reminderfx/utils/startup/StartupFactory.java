/*
 * Picks the platform's implementation for turning launch at login on and off.
 */
package com.telsaria.thesis.reminderfx.utils.startup;

import com.telsaria.thesis.reminder.ws.common.OSValidator;

/**
 * Run on Startup Factory
 */
public  abstract class StartupFactory {

    /**
     * Checks Windows, then Unix, then Mac in that order, and returns null when none match, so
     * callers must test the result.
     */
    public static StartupFactory createFactory() {
        StartupFactory factory = null;
        if (OSValidator.isWindows()) {
            factory = new WindowsStartupFactory();
        } else if (OSValidator.isUnix()) {
            factory = new UnixStartupFactory();
        } else if (OSValidator.isMac()) {
            factory = new MacOSStartupFactory();
        }
        return factory;
    }

    abstract public void switchOnStartup();

    abstract public void switchOffStartup();
}
