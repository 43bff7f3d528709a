/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** What the framework's Vaadin tables add: the presentations control shown with the table. */
public interface CubaEnhancedTable extends com.vaadin.ui.Component {

    com.vaadin.ui.Component getPresentations();

    void setPresentations(com.vaadin.ui.Component presentations);

    /** Whether the table's custom popup closes once it loses the focus (a click elsewhere). */
    boolean isCustomPopupAutoClose();

    void setCustomPopupAutoClose(boolean customPopupAutoClose);
}
