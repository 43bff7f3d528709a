/*
 * Extends the web search picker field with editable listeners and with test ids for its inner
 * parts. Changing the editable state updates the field first and then notifies the listeners. A
 * non-empty debug id gives the inner field a test id with the suffix "_combobox". Picker buttons
 * get a test id made from the debug id, an underscore and the action id, once a debug id exists.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.sys.TestIdManager;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebSearchPickerField;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.telsaria.cuba.web.widgets.CubaComboBox;
import com.telsaria.thesis.gui.components.EditableListeners;
import com.telsaria.thesis.gui.components.WithEditableListeners;

import org.apache.commons.lang3.StringUtils;

public class ThesisSearchPickerField<V extends Entity<?>> extends WebSearchPickerField<V>
        implements WithEditableListeners {

    protected EditableListeners editableListeners = new EditableListenersImpl();

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        editableListeners.notifyEditableListeners(editable);
    }

    @Override
    public EditableListeners getEditableListeners() {
        return editableListeners;
    }

    @Override
    public void setDebugId(String id) {
        // The parent stores the id first, and the stored value is then used to derive the inner
        // ids.
        super.setDebugId(id);
        if (StringUtils.isNotEmpty(id)) {
            String debugId = getDebugId();
            TestIdManager testIdManager = AppUI.getCurrent().getTestIdManager();

            // The cast goes through Object because the declared type of getField cannot be cast
            // directly to CubaComboBox in Java.
            CubaComboBox<V> comboBox = (CubaComboBox<V>) (Object) getComponent().getField();
            comboBox.setId(testIdManager.getTestId(debugId + "_combobox"));
        }
    }

    @Override
    protected void setPickerButtonAction(CubaButton button, Action action) {
        if (StringUtils.isNotEmpty(getDebugId())) {
            TestIdManager testIdManager = AppUI.getCurrent().getTestIdManager();
            button.setId(testIdManager.getTestId(getDebugId() + "_" + action.getId()));
        }
        // The id is assigned before the parent attaches the action.
        super.setPickerButtonAction(button, action);
    }
}
