/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.icons;

import com.vaadin.server.FileResource;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;

import javax.annotation.Nullable;

/** Turns an icon name into a Vaadin resource: theme icons ("icons/x.png", "theme:..."), files ("file:..."). */
public class IconResolver {

    public static final String NAME = "cuba_IconResolver";

    /** The UI draws with Vaadin's default theme; the parts' icons (icons/...) are the application theme's (App.THEME). */
    public static final String APP_THEME_PATH = "../" + com.telsaria.cuba.web.App.THEME + "/";

    @Nullable
    public Resource getIconResource(String icon) {
        if (icon == null || icon.isEmpty()) {
            return null;
        }
        if (icon.startsWith("file:")) {
            return new FileResource(new java.io.File(icon.substring("file:".length())));
        }
        if (icon.startsWith("theme:")) {
            return new ThemeResource(icon.substring("theme:".length()));
        }
        return new ThemeResource(icon.startsWith("../") ? icon : APP_THEME_PATH + icon);
    }
}
