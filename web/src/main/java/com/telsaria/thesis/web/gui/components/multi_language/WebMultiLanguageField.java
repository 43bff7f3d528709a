/*
 * Picker field for MultiLanguageString values that shows their caption through
 * MultiLanguageConverter. It replaces all standard picker actions with a single
 * MultiLanguageEditAction. Values are pushed to both the wrapper and the underlying
 * CubaPickerField widget.
 */
package com.telsaria.thesis.web.gui.components.multi_language;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.web.gui.components.WebPickerField;
import com.telsaria.cuba.web.widgets.CubaPickerField;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;

import javax.inject.Inject;

public class WebMultiLanguageField<V extends MultiLanguageString> extends WebPickerField<V> implements MultiLanguageField<V> {

    /**
     * Setup happens in the configuration injection hook: super first, then the caption provider,
     * and then the default actions are removed, so only the multi-language edit action remains.
     */
    @Override
    @Inject
    protected void setConfiguration(Configuration configuration) {
        super.setConfiguration(configuration);
        setOptionCaptionProvider(new MultiLanguageConverter());
        removeAllActions();
        addAction(new MultiLanguageEditAction(this));
    }

    @Override
    protected void checkValueType(V value) {
    }

    @Override
    public void setValue(V value) {
        // After the wrapper stores the value, it is also set directly on the Vaadin widget.
        super.setValue(value);
        ((CubaPickerField) component).setValue(value);
    }

}
