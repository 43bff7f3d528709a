/*
 * Popup button contract that, besides actions, holds separators and labels, which can be removed
 * one at a time or all at once.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.PopupButton;

public interface FilterPopupButton extends PopupButton {
    String NAME = "filterPopupButton";

    void addSeparator();

    void removeSeparator(int index);

    void removeAllSeparators();

    void addLabel(Label label);

    void removeLabel(Label label);

    void removeAllLabels();

    /**
     * An action can be tied to any number of extra components passed along with it.
     */
    void addAction(Action action, Component... relatedComponents);
}
