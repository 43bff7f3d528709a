/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.ButtonsPanel;

/** Loads a {@code ButtonsPanel} element. */
public class ButtonsPanelLoader extends AbstractComponentLoader<ButtonsPanel> {

    @Override
    public void createComponent() {
        resultComponent = (ButtonsPanel) factory.createComponent(ButtonsPanel.NAME);
        loadId(resultComponent, element);
    }

    @Override
    public void loadComponent() {
        loadCommon(resultComponent, element);
    }
}
