/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.PickerField;

/** Loads a {@code PickerField} element. */
public class PickerFieldLoader extends AbstractFieldLoader<PickerField> {

    @Override
    public void createComponent() {
        resultComponent = (PickerField) factory.createComponent(PickerField.NAME);
        loadId(resultComponent, element);
    }

}
