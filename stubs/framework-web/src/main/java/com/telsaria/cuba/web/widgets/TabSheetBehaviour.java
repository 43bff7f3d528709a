/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.ui.Component;

import java.util.Iterator;

/** What the work area asks of its tab sheet: the tabs by content, selection, closing. */
public interface TabSheetBehaviour {

    Iterator<Component> getTabComponents();

    /** The id of the tab that shows the content. */
    String getTab(Component tabContent);

    Component getSelectedTab();

    void setSelectedTab(Component tabContent);

    void closeTab(Component tabContent);

    void closeOtherTabs(Component tabContent);

    void closeAllTabs();
}
