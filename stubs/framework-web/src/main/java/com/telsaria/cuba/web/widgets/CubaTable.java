/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The framework's Vaadin table: the compatibility table with the presentations control. */
public class CubaTable extends com.vaadin.v7.ui.Table implements CubaEnhancedTable {

    protected com.vaadin.ui.Component presentations;

    @Override
    public com.vaadin.ui.Component getPresentations() {
        return presentations;
    }

    @Override
    public boolean disableContentBufferRefreshing() {
        return disableContentRefreshing();
    }

    @Override
    public void enableContentBufferRefreshing(boolean refreshContent) {
        enableContentRefreshing(refreshContent);
    }

    protected boolean customPopupAutoClose;

    @Override
    public boolean isCustomPopupAutoClose() {
        return customPopupAutoClose;
    }

    @Override
    public void setCustomPopupAutoClose(boolean customPopupAutoClose) {
        this.customPopupAutoClose = customPopupAutoClose;
    }
}
