/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import java.util.function.Function;

/** The Vaadin lookup picker: a combo box of the options, and the action buttons beside it. */
public class CubaLookupPickerField<T> extends CubaComboBoxPickerField<T> {

    public CubaLookupPickerField() {
        super(new CubaComboBox<T>());
        getFieldInternal().addValueChangeListener(e -> {
            if (e.isUserOriginated()) {
                T oldValue = internalValue;
                internalValue = e.getValue();
                fireEvent(new ValueChangeEvent<>(this, oldValue, true));
            }
        });
    }

    @SuppressWarnings("unchecked")
    public CubaComboBox<T> getFieldInternal() {
        return (CubaComboBox<T>) field;
    }

    @Override
    public void setCaptionFormatter(Function<? super T, String> captionFormatter) {
        super.setCaptionFormatter(captionFormatter);
        getFieldInternal().setItemCaptionGenerator(captionFormatter::apply);
    }

    @Override
    protected void updateField() {
        getFieldInternal().setValue(internalValue);
    }
}
