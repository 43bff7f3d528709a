/*
 * An XML layout loader that creates a MultiLanguageField by its registered factory name and
 * applies the element's id, inheriting the rest of its loading from the picker field loader.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.xml.layout.loaders.PickerFieldLoader;
import com.telsaria.thesis.web.gui.components.multi_language.MultiLanguageField;

public class MultiLanguageFieldLoader extends PickerFieldLoader {

    @Override
    public void createComponent() {
        resultComponent = (MultiLanguageField) factory.create("multiLanguageField");
        loadId(resultComponent, element);
    }
}
