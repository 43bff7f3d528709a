/*
 * Pairs a screen filter, isApplicable, with a handler for opened screens.
 */
package com.telsaria.thesis.web.app.screen;

import com.telsaria.cuba.gui.screen.Screen;

public interface ScreenOpenedEventHandler {
    boolean isApplicable(Screen screen);
    void handleScreenOpenedEvent(Screen screen);
}
