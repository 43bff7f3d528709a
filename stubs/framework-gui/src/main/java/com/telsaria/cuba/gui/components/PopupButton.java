/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.EventObject;

/** A button opening a popup of actions (or of a content component). */
public interface PopupButton extends ActionsHolder, Component.HasCaption, Component.HasIcon, Component.BelongToFrame,
        Component.Focusable {

    String NAME = "popupButton";

    boolean isPopupVisible();

    void setPopupVisible(boolean popupVisible);

    boolean isAutoClose();

    void setAutoClose(boolean autoClose);

    Component getPopupContent();

    void setPopupContent(Component popupContent);

    void addPopupVisibilityListener(PopupVisibilityListener listener);

    void removePopupVisibilityListener(PopupVisibilityListener listener);

    @FunctionalInterface
    interface PopupVisibilityListener {
        void popupVisibilityChange(PopupVisibilityEvent event);
    }

    class PopupVisibilityEvent extends EventObject {
        public PopupVisibilityEvent(PopupButton popupButton) {
            super(popupButton);
        }

        public PopupButton getPopupButton() {
            return (PopupButton) getSource();
        }

        public boolean isPopupVisible() {
            return getPopupButton().isPopupVisible();
        }
    }
}
