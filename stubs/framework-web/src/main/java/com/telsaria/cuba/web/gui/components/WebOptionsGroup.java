/* Stand-in for the framework's Vaadin web tier (the options group), written from the project's callers; not the maker's
   code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.OptionsGroup;

/**
 * A single choice among options, bound like a lookup field (its options, datasource and value); the stand-in shows
 * the options in a drop-down rather than as radio buttons. Multi-select is kept as a flag only.
 */
public class WebOptionsGroup<V> extends WebLookupField<V> implements OptionsGroup<V, V> {

    protected boolean multiSelect;
    protected OptionsGroup.Orientation orientation = OptionsGroup.Orientation.VERTICAL;

    @Override
    public boolean isMultiSelect() {
        return multiSelect;
    }

    @Override
    public void setMultiSelect(boolean multiselect) {
        this.multiSelect = multiselect;
    }

    @Override
    public OptionsGroup.Orientation getOrientation() {
        return orientation;
    }

    @Override
    public void setOrientation(OptionsGroup.Orientation orientation) {
        this.orientation = orientation;
    }
}
