/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.bali.events.Subscription;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.RequiredValueMissingException;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.components.data.ValueSource;
import com.telsaria.cuba.gui.components.data.meta.EntityValueSource;
import com.telsaria.cuba.gui.components.data.value.DatasourceValueSource;
import com.telsaria.cuba.gui.data.Datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Base of the fields over Vaadin components: the value is kept here, shown by the Vaadin component
 * ({@link #setValueToPresentation}) and written to the value source (a datasource property or any other source);
 * a change made in the Vaadin component comes back through {@link #componentValueChanged}.
 */
public abstract class WebAbstractField<T extends com.vaadin.ui.Component, V> extends WebAbstractComponent<T>
        implements Field<V> {

    protected V internalValue;
    protected ValueSource<V> valueSource;
    protected Datasource datasource;
    protected MetaPropertyPath metaPropertyPath;
    protected boolean required;
    protected String requiredMessage;
    protected boolean editable = true;
    protected String contextHelpText;
    protected final List<Validator> validators = new ArrayList<>();
    protected final List<Consumer<ValueChangeEvent<V>>> valueChangeListeners = new ArrayList<>();
    protected boolean updatingInstance;

    @Override
    public V getValue() {
        return internalValue;
    }

    @Override
    public void setValue(V value) {
        setValueInternal(value, false);
    }

    protected void setValueInternal(V value, boolean userOriginated) {
        V oldValue = internalValue;
        internalValue = value;
        if (!updatingInstance) {
            updatingInstance = true;
            try {
                setValueToPresentation(value);
            } finally {
                updatingInstance = false;
            }
        }
        if (valueSource != null && !valueSource.isReadOnly() && !Objects.equals(valueSource.getValue(), value)) {
            valueSource.setValue(value);
        }
        if (!Objects.equals(oldValue, value)) {
            ValueChangeEvent<V> event = new ValueChangeEvent<>(this, oldValue, value, userOriginated);
            for (Consumer<ValueChangeEvent<V>> listener : new ArrayList<>(valueChangeListeners)) {
                listener.accept(event);
            }
        }
    }

    /** Shows the value in the Vaadin component. */
    protected abstract void setValueToPresentation(V value);

    /** The user changed the value in the Vaadin component. */
    protected void setValueFromPresentation(V value) {
        if (!updatingInstance) {
            setValueInternal(value, true);
        }
    }

    @Override
    public Subscription addValueChangeListener(Consumer<ValueChangeEvent<V>> listener) {
        valueChangeListeners.add(listener);
        return () -> removeValueChangeListener(listener);
    }

    @Override
    public void removeValueChangeListener(Consumer<ValueChangeEvent<V>> listener) {
        valueChangeListeners.remove(listener);
    }

    // binding

    @Override
    public ValueSource<V> getValueSource() {
        return valueSource;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValueSource(ValueSource<V> valueSource) {
        this.valueSource = valueSource;
        if (valueSource instanceof EntityValueSource) {
            metaPropertyPath = ((EntityValueSource) valueSource).getMetaPropertyPath();
        }
        if (valueSource instanceof DatasourceValueSource) {
            datasource = ((DatasourceValueSource) valueSource).getDatasource();
        }
        if (valueSource != null) {
            valueBindingConnected(valueSource);
            V value = valueSource.getValue();
            internalValue = value;
            updatingInstance = true;
            try {
                setValueToPresentation(value);
            } finally {
                updatingInstance = false;
            }
        }
    }

    /** The field was bound to a value source. */
    protected void valueBindingConnected(ValueSource<V> valueSource) {
    }

    @Override
    public Datasource getDatasource() {
        return datasource;
    }

    @Override
    public MetaProperty getMetaProperty() {
        return metaPropertyPath == null ? null : metaPropertyPath.getMetaProperty();
    }

    @Override
    public MetaPropertyPath getMetaPropertyPath() {
        return metaPropertyPath;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setDatasource(Datasource datasource, String property) {
        if (datasource == null) {
            this.datasource = null;
            this.valueSource = null;
            this.metaPropertyPath = null;
            return;
        }
        setValueSource(new DatasourceValueSource(datasource, property));
        datasource.addItemChangeListener(e -> setValue(valueSource.getValue()));
        datasource.addItemPropertyChangeListener(e -> {
            if (property.equals(e.getProperty()) && !Objects.equals(internalValue, e.getValue())) {
                setValue((V) e.getValue());
            }
        });
    }

    // validation

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public void setRequired(boolean required) {
        this.required = required;
        if (component instanceof com.vaadin.data.HasValue) {
            ((com.vaadin.data.HasValue<?>) component).setRequiredIndicatorVisible(required);
        }
    }

    @Override
    public String getRequiredMessage() {
        return requiredMessage;
    }

    @Override
    public void setRequiredMessage(String msg) {
        this.requiredMessage = msg;
    }

    @Override
    public void addValidator(Validator validator) {
        validators.add(validator);
    }

    @Override
    public void removeValidator(Validator validator) {
        validators.remove(validator);
    }

    @Override
    public Collection<Validator> getValidators() {
        return Collections.unmodifiableList(validators);
    }

    @Override
    public boolean isValid() {
        try {
            validate();
            return true;
        } catch (ValidationException e) {
            return false;
        }
    }

    @Override
    public void validate() throws ValidationException {
        if (!isVisible() || !isEditable() || !isEnabled()) {
            return;
        }
        if (required && isEmpty()) {
            throw new RequiredValueMissingException(requiredMessage != null ? requiredMessage
                    : "Required value is missing: " + getCaption());
        }
        V value = getValue();
        if (value != null) {
            for (Validator validator : validators) {
                validator.validate(value);
            }
        }
    }

    // editable, focus, help

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
        if (component instanceof com.vaadin.data.HasValue) {
            ((com.vaadin.data.HasValue<?>) component).setReadOnly(!editable);
        }
    }

    @Override
    public void focus() {
        if (component instanceof com.vaadin.ui.Component.Focusable) {
            ((com.vaadin.ui.Component.Focusable) component).focus();
        }
    }

    @Override
    public int getTabIndex() {
        return component instanceof com.vaadin.ui.Component.Focusable
                ? ((com.vaadin.ui.Component.Focusable) component).getTabIndex() : 0;
    }

    @Override
    public void setTabIndex(int tabIndex) {
        if (component instanceof com.vaadin.ui.Component.Focusable) {
            ((com.vaadin.ui.Component.Focusable) component).setTabIndex(tabIndex);
        }
    }
}
