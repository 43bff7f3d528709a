/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app;

import com.telsaria.cuba.security.app.UserSettingService;

import javax.inject.Inject;

/** The web client's per-user settings (stored by the middleware's UserSettingService). */
public class UserSettingsTools {

    public static final String NAME = "cuba_UserSettingsTools";

    @Inject
    protected UserSettingService userSettingService;
}
