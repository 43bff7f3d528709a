/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen.event;

import com.telsaria.cuba.gui.screen.Screen;

import org.springframework.context.ApplicationEvent;

/** Published by the window manager when a screen has been opened and shown. */
public class ScreenOpenedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public ScreenOpenedEvent(Screen screen) {
        super(screen);
    }

    @Override
    public Screen getSource() {
        return (Screen) super.getSource();
    }
}
