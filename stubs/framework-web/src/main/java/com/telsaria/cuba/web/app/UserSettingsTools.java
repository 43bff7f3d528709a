/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app;

import com.telsaria.cuba.security.app.UserSettingService;

import javax.inject.Inject;

/** The web client's per-user settings (stored by the middleware's UserSettingService). */
public class UserSettingsTools {

    public static final String NAME = "cuba_UserSettingsTools";

    @Inject
    protected UserSettingService userSettingService;

    /** The work area mode the user chose (tabbed where none is saved). */
    public com.telsaria.cuba.gui.components.mainwindow.AppWorkArea.Mode loadAppWindowMode() {
        String mode = userSettingService.loadSetting(com.telsaria.cuba.core.global.ClientType.WEB, "appWindowMode");
        return mode == null ? com.telsaria.cuba.gui.components.mainwindow.AppWorkArea.Mode.TABBED
                : com.telsaria.cuba.gui.components.mainwindow.AppWorkArea.Mode.valueOf(mode);
    }

    public void saveAppWindowMode(com.telsaria.cuba.gui.components.mainwindow.AppWorkArea.Mode mode) {
        userSettingService.saveSetting(com.telsaria.cuba.core.global.ClientType.WEB, "appWindowMode", mode.name());
    }
}
