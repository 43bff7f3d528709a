/*
 * Split panel contract with a switch for whether it can be collapsed.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.SplitPanel;

public interface ThesisSplitPanel extends SplitPanel {
    boolean isCollapsible();

    void setCollapsible(boolean collapsible);
}
