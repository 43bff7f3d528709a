/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

/**
 * A screen opened as a dialog. Its Vaadin side is a {@link GuiDialogWindow}: the window the web
 * tier shows the dialog's layout in (its parent is the UI).
 */
public class WebDialogWindow {

    /** The Vaadin window a dialog screen is shown in. */
    public static class GuiDialogWindow extends com.vaadin.ui.Window {

        public GuiDialogWindow() {
            setModal(true);
            addStyleName("c-app-dialog-window");
        }
    }
}
