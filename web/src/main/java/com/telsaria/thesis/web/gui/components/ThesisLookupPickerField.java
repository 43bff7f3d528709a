/*
 * Extends the web lookup picker field with editable listeners and with test ids for its inner
 * parts. Each setEditable call updates the field and then notifies the listeners. When a non-empty
 * debug id is set, the inner combo box gets a test id built from the debug id plus "_combobox".
 * Each picker button gets a test id built from the debug id plus "_" and its action id.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.sys.TestIdManager;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebLookupPickerField;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.telsaria.cuba.web.widgets.CubaComboBox;
import com.telsaria.thesis.gui.components.EditableListeners;
import com.telsaria.thesis.gui.components.WithEditableListeners;

import org.apache.commons.lang3.StringUtils;

public class ThesisLookupPickerField<V extends Entity> extends WebLookupPickerField<V>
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
        // The parent call runs first, and the id is then read back with getDebugId rather than
        // using the argument directly.
        super.setDebugId(id);
        if (StringUtils.isNotEmpty(id)) {
            String debugId = getDebugId();
            TestIdManager testIdManager = AppUI.getCurrent().getTestIdManager();

            // For example, a debug id of "owner" gives the combo box the test id for
            // "owner_combobox".
            CubaComboBox<V> comboBox = getComponent().getFieldInternal();
            comboBox.setId(testIdManager.getTestId(debugId + "_combobox"));
        }
    }

    @Override
    protected void setPickerButtonAction(CubaButton button, Action action) {
        if (StringUtils.isNotEmpty(getDebugId())) {
            TestIdManager testIdManager = AppUI.getCurrent().getTestIdManager();
            // For example, the debug id "owner" and the action id "lookup" produce the test id for
            // "owner_lookup".
            button.setId(testIdManager.getTestId(getDebugId() + "_" + action.getId()));
        }
        super.setPickerButtonAction(button, action);
    }
}
