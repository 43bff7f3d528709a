/*
 * Exposes a horizontal Vaadin layout that serves as a component's top panel.
 */
package com.telsaria.thesis.web.gui.components;

import com.vaadin.ui.HorizontalLayout;

public interface HasTopPanel {
    HorizontalLayout getTopPanel();
}
