/*
 * Tab sheet contract extended with adding a tab based on a hidden tab, getting the frame inside a
 * tab, and an additional-info element whose caption, visibility, description and icon can be set.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.TabSheet;

public interface ThesisTabSheet extends TabSheet {
    public TabSheet.Tab addTab(String name, TabSheet.Tab hiddenTab);

    public Component getFrameInTab(TabSheet.Tab tab);

    public void setAdditionalInfoCaption(String s);

    void setAdditionalInfoVisible(boolean visible);

    public boolean isVisibleAdditionalInfo();

    public void setAdditionalInfoDescription(String description);

    public void setAdditionalInfoIcon(String icon);

    public String getAdditionalInfoIconIcon();
}
