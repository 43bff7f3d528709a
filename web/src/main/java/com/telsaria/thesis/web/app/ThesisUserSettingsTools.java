/*
 * Reads and saves the web client's per-user settings for the app window wallpaper and the
 * signature type, falling back when nothing is stored, and always reports the tabbed work-area
 * mode.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ClientType;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.gui.components.mainwindow.AppWorkArea;
import com.telsaria.cuba.web.app.UserSettingsTools;
import com.telsaria.thesis.core.app.ThesisUserSettingService;
import com.telsaria.thesis.core.config.ThesisConfig;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class ThesisUserSettingsTools extends UserSettingsTools {

    @Inject
    protected ThesisUserSettingService thesisUserSettingService;

    /**
     * Reads the wallpaper through the thesis setting service's substituted-user lookup, and
     * returns "default" when nothing is stored.
     */
    public String loadAppWindowWallpaperBySubstituted() {
        String wallpaper = thesisUserSettingService.loadSettingBySubstituted(ClientType.WEB, "appWindowWallpaper");
        if (wallpaper != null)
            return wallpaper;
        else
            return "default";
    }

    /**
     * Reads the current user's stored wallpaper, with the same "default" fallback.
     */
    public String loadAppWindowWallpaper() {
        String setting = userSettingService.loadSetting(ClientType.WEB, "appWindowWallpaper");
        if (setting != null) {
            return setting;
        } else {
            return "default";
        }
    }

    public void saveAppWindowWallpaper(String wallpaper) {
        userSettingService.saveSetting(ClientType.WEB, "appWindowWallpaper", wallpaper);
    }

    public void saveSignatureType(String signatureType) {
        userSettingService.saveSetting(ClientType.WEB, "signatureType", signatureType);
    }

    /**
     * A null or empty stored value falls back to the signature type default in ThesisConfig.
     */
    public String loadSignatureType() {
        String setting = userSettingService.loadSetting(ClientType.WEB, "signatureType");
        if (StringUtils.isNotEmpty(setting)) {
            return setting;
        } else {
            return AppBeans.get(Configuration.class).getConfig(ThesisConfig.class).getUserSignatureTypeDefault();
        }
    }

    public AppWorkArea.Mode loadAppWindowMode() {
        // always tabbed mode
        return AppWorkArea.Mode.TABBED;
    }
}
