package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.gui.components.SplitPanel;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.settings.Settings;

import org.dom4j.Element;

/**
 * Saves a screen's settings while leaving the saved positions of its split panels as they are:
 * used where a split is forced to a position the user did not choose (details panel hidden,
 * lookup mode).
 */
@org.springframework.stereotype.Component(SplitSettingsTools.NAME)
public class SplitSettingsTools {
    public static final String NAME = "thesis_SplitSettingsTools";

    public void saveSettings(Window window, Settings settings) {
        if (settings == null) {
            return;
        }
        boolean modified = false;
        for (com.telsaria.cuba.gui.components.Component component : window.getComponents()) {
            if (component instanceof SplitPanel || component.getId() == null) {
                continue;
            }
            if (component instanceof Table) {
                Element element = settings.get(component.getId());
                modified |= ((Table) component).saveSettings(element);
            }
        }
        if (modified) {
            settings.setModified(true);
        }
        settings.commit();
    }
}
