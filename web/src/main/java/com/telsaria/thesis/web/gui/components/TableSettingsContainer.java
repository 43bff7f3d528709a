/*
 * Declares a getter and setter for a component's TableSettingsPopupButton.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.thesis.gui.components.TableSettingsPopupButton;

public interface TableSettingsContainer {

    TableSettingsPopupButton getTableSettingsPopupButton();

    void setTableSettingsPopupButton(TableSettingsPopupButton tableSettingsPopupButton);
}
