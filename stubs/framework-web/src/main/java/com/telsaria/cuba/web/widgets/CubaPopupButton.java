/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton;

/** The framework's Vaadin popup button. */
public class CubaPopupButton extends PopupButton {
}
