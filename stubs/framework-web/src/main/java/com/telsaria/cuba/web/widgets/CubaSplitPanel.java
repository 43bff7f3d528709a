/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The framework's Vaadin split panels (horizontal, vertical): they carry the id the UI tests find them by. */
public interface CubaSplitPanel extends com.vaadin.ui.Component {

    String getCubaId();

    void setCubaId(String cubaId);
}
