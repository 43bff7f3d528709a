/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The framework's Vaadin horizontal split panel: it carries the id the UI tests find it by. */
public class CubaHorizontalSplitPanel extends com.vaadin.ui.HorizontalSplitPanel implements CubaSplitPanel {

    protected String cubaId;

    @Override
    public String getCubaId() {
        return cubaId;
    }

    @Override
    public void setCubaId(String cubaId) {
        this.cubaId = cubaId;
    }

    /** Whether the panel shows a button that docks its first component (collapses it to the side). */
    protected boolean dockable;

    public void setDockable(boolean dockable) {
        this.dockable = dockable;
    }
}
