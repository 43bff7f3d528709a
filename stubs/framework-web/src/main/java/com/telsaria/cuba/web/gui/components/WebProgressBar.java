/* Stand-in for the framework's Vaadin web tier (the progress bar), written from the project's callers; not the maker's
   code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.ProgressBar;

/** A progress indicator over a Vaadin progress bar: the value (0..1) is the part done. */
public class WebProgressBar extends WebAbstractField<com.vaadin.ui.ProgressBar, Double> implements ProgressBar {

    public WebProgressBar() {
        component = new com.vaadin.ui.ProgressBar();
    }

    @Override
    protected void setValueToPresentation(Double value) {
        component.setValue(value == null ? 0f : value.floatValue());
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        component.setIndeterminate(indeterminate);
    }
}
