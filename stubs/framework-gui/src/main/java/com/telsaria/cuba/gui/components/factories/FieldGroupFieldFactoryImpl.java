/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.factories;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.FieldGroup;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;

import java.util.Date;

/**
 * Makes a field group's field by the type of its property: a lookup picker (with options) or picker for a
 * reference, a date field, a check box, else a text field; bound to the field's datasource and property.
 */
public class FieldGroupFieldFactoryImpl implements FieldGroupFieldFactory {

    @Override
    public GeneratedField createField(FieldGroup.FieldConfig fc) {
        return createFieldComponent(fc);
    }

    protected GeneratedField createFieldComponent(FieldGroup.FieldConfig fc) {
        MetaPropertyPath mpp = fc.getTargetDatasource().getMetaClass().getPropertyPath(fc.getProperty());
        String name;
        if (mpp != null && mpp.getRange().isClass()) {
            name = fc.getOptionsDatasource() != null ? LookupPickerField.NAME : PickerField.NAME;
        } else if (mpp != null && Date.class.isAssignableFrom(mpp.getRangeJavaClass())) {
            name = DateField.NAME;
        } else if (mpp != null && (mpp.getRangeJavaClass() == Boolean.class || mpp.getRangeJavaClass() == boolean.class)) {
            name = CheckBox.NAME;
        } else {
            name = TextField.NAME;
        }
        ComponentsFactory componentsFactory = AppBeans.get(ComponentsFactory.NAME);
        Field field = componentsFactory.createComponent(name);
        if (field instanceof LookupField && fc.getOptionsDatasource() != null) {
            ((LookupField) field).setOptionsDatasource(fc.getOptionsDatasource());
        }
        field.setDatasource(fc.getTargetDatasource(), fc.getProperty());
        return new GeneratedField(field);
    }
}
