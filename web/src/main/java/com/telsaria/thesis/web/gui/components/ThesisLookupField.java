/*
 * Wraps the web lookup field so that every change of its editable state is also reported to the
 * registered editable listeners.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.web.gui.components.WebLookupField;
import com.telsaria.thesis.gui.components.EditableListeners;
import com.telsaria.thesis.gui.components.WithEditableListeners;

public class ThesisLookupField extends WebLookupField implements WithEditableListeners {
    protected EditableListeners editableListeners = new EditableListenersImpl();

    @Override
    public void setEditable(boolean editable) {
        // The parent state is applied before the listeners run, so they observe the new state.
        super.setEditable(editable);

        editableListeners.notifyEditableListeners(editable);
    }

    @Override
    public EditableListeners getEditableListeners() {
        return editableListeners;
    }
}
