/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The framework's Vaadin vertical split panel: it carries the id the UI tests find it by. */
public class CubaVerticalSplitPanel extends com.vaadin.ui.VerticalSplitPanel implements CubaSplitPanel {

    protected String cubaId;

    @Override
    public String getCubaId() {
        return cubaId;
    }

    @Override
    public void setCubaId(String cubaId) {
        this.cubaId = cubaId;
    }
}
