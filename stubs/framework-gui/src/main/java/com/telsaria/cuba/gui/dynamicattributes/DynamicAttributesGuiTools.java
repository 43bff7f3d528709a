/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.dynamicattributes;

import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.gui.components.PickerField;

/** Sets up the fields of dynamic attributes. */
public class DynamicAttributesGuiTools {

    public static final String NAME = "cuba_DynamicAttributesGuiTools";

    /** An entity-valued attribute's picker: it picks from the lookup screen and can be cleared. */
    public void initEntityPickerField(PickerField pickerField, CategoryAttribute categoryAttribute) {
        pickerField.addLookupAction();
        pickerField.addClearAction();
    }
}
