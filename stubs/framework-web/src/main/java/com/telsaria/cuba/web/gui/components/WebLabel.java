/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.bali.events.Subscription;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.Formatter;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.data.Datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** A label over a Vaadin label: shows its value (formatted), optionally read from a datasource property. */
public class WebLabel<V> extends WebAbstractComponent<com.vaadin.ui.Label> implements Label<V> {

    protected V value;
    protected Formatter formatter;
    protected Datasource datasource;
    protected MetaPropertyPath metaPropertyPath;
    protected final List<Consumer<ValueChangeEvent<V>>> valueChangeListeners = new ArrayList<>();

    public WebLabel() {
        component = new com.vaadin.ui.Label();
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setValue(V value) {
        V prev = this.value;
        this.value = value;
        component.setValue(formatter != null ? formatter.format(value) : value == null ? ""
                : value instanceof java.util.Date ? com.telsaria.chile.core.datatypes.Datatypes.getNN(java.util.Date.class).format(value)
                : String.valueOf(value));
        if (!Objects.equals(prev, value)) {
            ValueChangeEvent<V> event = new ValueChangeEvent<>(this, prev, value);
            for (Consumer<ValueChangeEvent<V>> l : new ArrayList<>(valueChangeListeners)) {
                l.accept(event);
            }
        }
    }

    @Override
    public Subscription addValueChangeListener(Consumer<ValueChangeEvent<V>> listener) {
        valueChangeListeners.add(listener);
        return () -> valueChangeListeners.remove(listener);
    }

    @Override
    public void removeValueChangeListener(Consumer<ValueChangeEvent<V>> listener) {
        valueChangeListeners.remove(listener);
    }

    @Override
    public boolean isHtmlEnabled() {
        return component.getContentMode() == com.vaadin.shared.ui.ContentMode.HTML;
    }

    @Override
    public void setHtmlEnabled(boolean htmlEnabled) {
        component.setContentMode(htmlEnabled ? com.vaadin.shared.ui.ContentMode.HTML : com.vaadin.shared.ui.ContentMode.TEXT);
    }

    protected boolean htmlSanitizerEnabled = true;

    @Override
    public void setHtmlSanitizerEnabled(boolean htmlSanitizerEnabled) {
        // The flag is only stored in this stub, so with HTML enabled the value is shown exactly as
        // given, unlike the framework's label, which sanitizes HTML values while the sanitizer is
        // enabled.
        this.htmlSanitizerEnabled = htmlSanitizerEnabled;
    }

    @Override
    public Formatter getFormatter() {
        return formatter;
    }

    @Override
    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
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

    @Override
    @SuppressWarnings("unchecked")
    public void setDatasource(Datasource datasource, String property) {
        this.datasource = datasource;
        if (datasource == null) {
            metaPropertyPath = null;
            return;
        }
        metaPropertyPath = datasource.getMetaClass().getPropertyPath(property);
        datasource.addItemChangeListener(e -> {
            Entity item = e.getItem();
            setValue(item == null ? null : (V) item.getValueEx(property));
        });
        datasource.addItemPropertyChangeListener(e -> {
            if (e.getProperty().equals(property.split("\\.")[0])) {
                setValue((V) e.getItem().getValueEx(property));
            }
        });
        if (datasource.getItem() != null) {
            setValue((V) datasource.getItem().getValueEx(property));
        }
    }
}
