/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.theme;

import com.telsaria.cuba.gui.theme.ThemeConstants;
import com.telsaria.cuba.gui.theme.ThemeConstantsManager;
import com.telsaria.cuba.web.App;

import org.springframework.stereotype.Component;

/** The theme constants of the current web application. */
@Component(ThemeConstantsManager.NAME)
public class WebThemeConstantsManager implements ThemeConstantsManager {

    @Override
    public ThemeConstants getConstants() {
        return App.getInstance().getThemeConstants();
    }
}
