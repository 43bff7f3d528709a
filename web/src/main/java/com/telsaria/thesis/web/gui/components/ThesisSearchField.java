/*
 * Adds editable listeners to the web search field, notifying them after each change of the
 * editable state.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.web.gui.components.WebSearchField;
import com.telsaria.thesis.gui.components.EditableListeners;
import com.telsaria.thesis.gui.components.WithEditableListeners;

public class ThesisSearchField<V extends Entity<?>> extends WebSearchField<V> implements WithEditableListeners {
    protected EditableListeners editableListeners = new EditableListenersImpl();

    @Override
    public void setEditable(boolean editable) {
        // The listeners run after the parent has applied the state.
        super.setEditable(editable);

        editableListeners.notifyEditableListeners(editable);
    }

    @Override
    public EditableListeners getEditableListeners() {
        return editableListeners;
    }

    @Override
    public void executeSearch(String newFilter) {
        super.executeSearch(newFilter);
    }
}
