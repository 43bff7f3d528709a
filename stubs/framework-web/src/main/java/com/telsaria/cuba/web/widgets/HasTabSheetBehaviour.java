/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** A Vaadin component that behaves as a tab sheet. */
public interface HasTabSheetBehaviour extends com.vaadin.ui.Component {

    TabSheetBehaviour getTabSheetBehaviour();
}
