/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** What the framework's Vaadin tables add: the presentations control shown with the table. */
public interface CubaEnhancedTable extends com.vaadin.ui.Component {

    com.vaadin.ui.Component getPresentations();

    /** Stops refreshing the rendered rows; true if they were refreshed until now. */
    boolean disableContentBufferRefreshing();

    /** Refreshes the rendered rows again (and now, when refreshContent). */
    void enableContentBufferRefreshing(boolean refreshContent);

    /** Whether the table's custom popup closes once it loses the focus (a click elsewhere). */
    boolean isCustomPopupAutoClose();

    void setCustomPopupAutoClose(boolean customPopupAutoClose);

    /** Shows the component in a popup over the table; with auto close on it closes once it loses the focus. */
    default void showCustomPopup(com.vaadin.ui.Component popupComponent) {
        com.vaadin.ui.Window popup = new com.vaadin.ui.Window(null, popupComponent);
        popup.addStyleName("c-table-custom-popup");
        popup.setResizable(false);
        popup.center();
        com.vaadin.ui.UI ui = getUI() != null ? getUI() : com.vaadin.ui.UI.getCurrent();
        ui.addWindow(popup);
        popup.addBlurListener(e -> {
            if (isCustomPopupAutoClose()) {
                popup.close();
            }
        });
        popup.focus();
    }
}
