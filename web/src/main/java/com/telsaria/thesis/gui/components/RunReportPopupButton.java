/*
 * Popup button type that adds nothing beyond its registration name.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.PopupButton;

public interface RunReportPopupButton extends PopupButton {

    String NAME = "runReportPopupButton";
}
