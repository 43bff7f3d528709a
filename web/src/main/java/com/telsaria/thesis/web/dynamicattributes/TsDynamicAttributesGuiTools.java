/*
 * Sets up entity picker fields for dynamic attributes: the default lookup action is removed before
 * the base setup runs, and an open action is added after it.
 */
package com.telsaria.thesis.web.dynamicattributes;

import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.dynamicattributes.DynamicAttributesGuiTools;

public class TsDynamicAttributesGuiTools extends DynamicAttributesGuiTools {

    @Override
    public void initEntityPickerField(PickerField pickerField, final CategoryAttribute categoryAttribute) {
        pickerField.removeAction("picker_lookup");
        super.initEntityPickerField(pickerField, categoryAttribute);
        pickerField.addOpenAction();
    }
}
