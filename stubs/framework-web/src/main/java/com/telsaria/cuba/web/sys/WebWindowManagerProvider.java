/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.web.AppUI;
import org.springframework.stereotype.Component;

/** The window manager of the UI the current request belongs to. */
@Component(WindowManagerProvider.NAME)
public class WebWindowManagerProvider implements WindowManagerProvider {

    @Override
    public WindowManager get() {
        AppUI ui = AppUI.getCurrent();
        if (ui == null) {
            throw new IllegalStateException("No UI is bound to the current thread");
        }
        return ui.getScreens();
    }
}
