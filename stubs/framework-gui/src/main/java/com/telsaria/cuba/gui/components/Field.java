/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.Collection;

/** An input field: a bound value with caption, required flag and validators. */
public interface Field<V> extends DatasourceComponent<V>, Component.HasCaption, HasValue<V>, Component.Editable,
        Component.BelongToFrame, Validatable, Component.HasXmlDescriptor, Component.Focusable {

    boolean isRequired();

    void setRequired(boolean required);

    String getRequiredMessage();

    void setRequiredMessage(String msg);

    void addValidator(Validator<? super V> validator);

    void removeValidator(Validator validator);

    Collection<Validator> getValidators();

    com.telsaria.cuba.gui.components.data.ValueSource<V> getValueSource();

    void setValueSource(com.telsaria.cuba.gui.components.data.ValueSource<V> valueSource);

    /** Checks a field's value; throws {@link ValidationException} when it is wrong. */
    @FunctionalInterface
    interface Validator<T> extends java.util.function.Consumer<T> {
        void validate(T value) throws ValidationException;

        @Override
        @SuppressWarnings("unchecked")
        default void accept(T value) {
            validate(value);
        }
    }
}
