/*
 * Deprecated static entry point that saves a window's split settings by handing the call to the
 * SplitSettingsTools bean.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.thesis.web.ui.tools.SplitSettingsTools;

/**
 * @deprecated use SplitSettingsTools
 */
@Deprecated
public class SplitSettingsHelper {

    public static void saveSettings(Window window, Settings settings) {
        // The bean is looked up anew on each call; nothing is cached.
        SplitSettingsTools tools = AppBeans.get(SplitSettingsTools.class);
        tools.saveSettings(window, settings);
    }

}
