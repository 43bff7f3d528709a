/*
 * Fills in a missing src attribute on a runtime-properties frame element from the template of the
 * registered runtimePropertiesFrame window, then lets the base loader build the frame from the
 * possibly amended element.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.xml.layout.loaders.RuntimePropertiesFrameLoader;

import org.apache.commons.lang.StringUtils;

public class ThesisRuntimePropertiesFrameLoader extends RuntimePropertiesFrameLoader {

    public static final String RUNTIME_PROPERTIES_SCREEN_ID = "runtimePropertiesFrame";

    @Override
    public void loadComponent() {
        // An explicit src always wins; a blank or absent one is replaced only when the registered
        // window exists and has a non-blank template, otherwise the element reaches the base
        // loader unchanged.
        String src = element.attributeValue("src");
        if (StringUtils.isBlank(src)) {
            WindowInfo info = getRuntimePropertiesScreenInfo();
            if (info != null && StringUtils.isNotBlank(info.getTemplate())) {
                element.addAttribute("src", info.getTemplate());
            }
        }

        super.loadComponent();
    }

    protected WindowInfo getRuntimePropertiesScreenInfo() {
        WindowConfig windowConfig = AppBeans.get("cuba_WindowConfig");
        return windowConfig.getWindowInfo(RUNTIME_PROPERTIES_SCREEN_ID);
    }
}
