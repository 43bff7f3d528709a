/*
 * Opens the lookup screen for a picker that is a LookupField. On selection, it first adds the
 * chosen entity to the field's options datasource when it is missing there, then sets it as the
 * value, so an entity outside the loaded options can still be picked and shown.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.Collections;

public class LookupActionEx extends PickerField.LookupAction {

    public LookupActionEx(PickerField pickerField) {
        super(pickerField);
    }

    @Override
    public void actionPerform(Component component) {
        // A read-only field ignores the action.
        if (!pickerField.isEditable())
            return;

        if (lookupScreen == null && pickerField.getMetaClass() != null) {
            // The screen id is derived from the meta class's string form and stored in
            // lookupScreen, so later invocations reuse it.
            lookupScreen = pickerField.getMetaClass() + ".lookup";
        }
        pickerField.getFrame().openLookup(lookupScreen, items -> {
            if (!items.isEmpty()) {
                // The cast requires the picker to be a LookupField; only the first chosen item is
                // used, and an empty selection leaves the value unchanged.
                LookupField lookupPickerField = (LookupField) pickerField;
                Entity item = (Entity) items.iterator().next();
                CollectionDatasource optionsDatasource = lookupPickerField.getOptionsDatasource();
                if (optionsDatasource != null && !optionsDatasource.containsItem(item)) {
                    lookupPickerField.getOptionsDatasource().includeItem(item);
                }
                pickerField.setValue(item);
            }
        }, lookupScreenOpenType, lookupScreenParams == null ? Collections.<String, Object>emptyMap() : lookupScreenParams);
    }
}
