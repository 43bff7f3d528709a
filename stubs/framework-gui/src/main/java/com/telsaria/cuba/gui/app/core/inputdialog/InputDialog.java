/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.core.inputdialog;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.screen.Screen;

import javax.inject.Inject;

/** A dialog that asks the user for values (input parameters); an entity value is picked in a picker field. */
public class InputDialog extends Screen {

    @Inject
    protected Metadata metadata;

    @Inject
    protected UiComponents uiComponents;

    /** The field of an entity parameter: a picker of the parameter's entity class with lookup and clear actions. */
    protected Field createEntityField(InputParameter parameter) {
        PickerField pickerField = uiComponents.create(PickerField.NAME);
        pickerField.setMetaClass(metadata.getClassNN(parameter.getEntityClass()));
        pickerField.addLookupAction();
        pickerField.addClearAction();
        return pickerField;
    }
}
