/*
 * Turns the full-text search field into a button-only control. The constructor hides the text box,
 * and the injected resolver gives the button a search icon. openSearchWindow launches the search
 * screen with empty text, passing the screen that owns the window holding this field.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.components.mainwindow.FtsField;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.web.gui.components.mainwindow.FtsSearchLauncher;
import com.telsaria.cuba.web.gui.components.mainwindow.WebFtsField;
import com.telsaria.cuba.web.gui.icons.IconResolver;

import javax.inject.Inject;

public class ThesisWebFtsField extends WebFtsField implements FtsField {
    protected Messages messages = (Messages) AppBeans.get("cuba_Messages");

    public ThesisWebFtsField() {
        // With the text box hidden, no query can be typed, which is why openSearchWindow always
        // searches for an empty string.
        searchField.setVisible(false);
    }

    @Inject
    public void setIconResolver(IconResolver iconResolver) {
        searchBtn.setIcon(iconResolver.getIconResource("icons/search-icon.png"));
    }

    public void openSearchWindow() {
        // Open search window with empty text
        FtsSearchLauncher searchLauncher = (FtsSearchLauncher) beanLocator.get("cuba_FtsSearchLauncher");
        Screen frameOwner = ComponentsHelper.getWindowNN(ThesisWebFtsField.this).getFrameOwner();
        searchLauncher.search(frameOwner, "");
    }
}
