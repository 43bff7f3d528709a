/*
 * Adds an optional collapsible attribute to split panels after the base loader has built them.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.xml.layout.loaders.SplitPanelLoader;
import com.telsaria.thesis.gui.components.ThesisSplitPanel;

import org.apache.commons.lang.StringUtils;

public class ThesisSplitPanelLoader extends SplitPanelLoader {

    @Override
    public void loadComponent() {
        super.loadComponent();

        String collapsible = element.attributeValue("collapsible");
        // Boolean.parseBoolean turns any value except a case-insensitive true, such as yes, into
        // false, which switches collapsing off.
        if (StringUtils.isNotEmpty(collapsible)) {
            ((ThesisSplitPanel) resultComponent).setCollapsible(Boolean.parseBoolean(collapsible));
        }
    }
}
