package com.telsaria.thesis.web.gui.components.multi_language;

import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;

/**
 * Component that represents standard cuba picker field with an action
 * that opens multi language editor for a MultiLanguageString value.
 */
public interface MultiLanguageField<V extends MultiLanguageString> extends PickerField<V> {
    /**
     * Name under which the component is registered and created.
     */
    String NAME = "multiLanguageField";
}
