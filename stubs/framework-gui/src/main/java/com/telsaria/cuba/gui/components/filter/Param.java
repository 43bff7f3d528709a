/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FilterDataContext;
import com.telsaria.cuba.gui.components.ListEditor;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.gui.theme.ThemeConstants;
import com.telsaria.cuba.gui.theme.ThemeConstantsManager;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The parameter of a filter condition: its name, the Java class of its value, the value itself and
 * the field that edits it.
 */
public class Param {

    /** Which of the parameter's values a field edits. */
    public enum ValueProperty {
        VALUE, DEFAULT_VALUE
    }

    protected String name;
    protected Class javaClass;
    protected String entityWhere;
    protected String entityView;
    protected boolean inExpr;

    protected Object value;
    protected Object defaultValue;

    protected UiComponents uiComponents;
    protected ThemeConstants theme;

    public Param(Builder builder) {
        name = builder.name;
        javaClass = builder.javaClass;
        entityWhere = builder.entityWhere;
        entityView = builder.entityView;
        inExpr = builder.inExpr;
        uiComponents = AppBeans.get(UiComponents.NAME);
        theme = AppBeans.get(ThemeConstantsManager.class).getConstants();
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        Object prev = this.value;
        this.value = value;
        if (!java.util.Objects.equals(prev, value)) {
            for (java.util.function.Consumer<ParamValueChangedEvent> l : new java.util.ArrayList<>(paramValueChangeListeners)) {
                l.accept(new ParamValueChangedEvent(this, prev, value));
            }
        }
    }

    protected Object _getValue(ValueProperty valueProperty) {
        return valueProperty == ValueProperty.DEFAULT_VALUE ? defaultValue : value;
    }

    protected void _setValue(Object value, ValueProperty valueProperty) {
        if (valueProperty == ValueProperty.DEFAULT_VALUE) {
            defaultValue = value;
        } else {
            setValue(value);
        }
    }

    /** A picker of the instances of the parameter's entity (those the entity where clause allows). */
    @SuppressWarnings("unchecked")
    protected Component createEntityLookup(FilterDataContext filterDataContext, ValueProperty valueProperty) {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        MetaClass metaClass = metadata.getClassNN(javaClass);
        CollectionDatasource ds = new DsBuilder().setMetaClass(metaClass).setViewName(entityView)
                .buildCollectionDatasource();
        String query = "select e from " + metaClass.getName() + " e";
        if (!StringUtils.isBlank(entityWhere)) {
            QueryTransformer transformer = QueryTransformerFactory.createTransformer(query);
            transformer.addWhere(entityWhere);
            query = transformer.getResult();
        }
        ds.setQuery(query);
        ds.refresh();
        LookupPickerField<Entity> field = uiComponents.create(LookupPickerField.NAME);
        field.setOptionsDatasource(ds);
        field.setValue((Entity) _getValue(valueProperty));
        field.addValueChangeListener(e -> _setValue(e.getValue(), valueProperty));
        return field;
    }

    /** The field of a value of a simple type: a text field. */
    protected Component createDatatypeField(Datatype datatype, ValueProperty valueProperty) {
        // The datatype argument is ignored in this stub, so every simple type gets a plain text
        // field, unlike the framework's Param, which picks the field by datatype, such as a date
        // field for dates.
        return createTextField(valueProperty);
    }

    @SuppressWarnings("unchecked")
    protected Component createTextField(ValueProperty valueProperty) {
        TextField<Object> field = uiComponents.create(TextField.NAME);
        field.setValue(_getValue(valueProperty));
        field.addValueChangeListener(e -> _setValue(e.getValue(), valueProperty));
        return field;
    }

    /** One value as shown: an entity by its instance name, anything else as text. */
    protected String formatSingleValue(Object v) {
        if (v instanceof Instance) {
            return ((Instance) v).getInstanceName();
        }
        return v == null ? "" : String.valueOf(v);
    }

    /** Binds a list editor ("in" conditions) to the parameter's value. */
    @SuppressWarnings("unchecked")
    protected void initListEditor(ListEditor<List<?>> listEditor, ValueProperty valueProperty) {
        listEditor.setValue((List<?>) _getValue(valueProperty));
        listEditor.addValueChangeListener(e -> _setValue(e.getValue(), valueProperty));
    }

    /** What a parameter is made of. */
    public static class Builder {
        protected String name;
        protected Class javaClass;
        protected String entityWhere;
        protected String entityView;
        protected boolean inExpr;

        /**
         * Unlike the framework's builder, this one has no setters for the entity where clause and
         * view. entityWhere and entityView therefore stay null here, and createEntityLookup never
         * narrows its query.
         */
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setJavaClass(Class javaClass) {
            this.javaClass = javaClass;
            return this;
        }

        public Builder setInExpr(boolean inExpr) {
            this.inExpr = inExpr;
            return this;
        }
    }

    /** What kind of value the parameter takes. */
    public enum Type {
        ENTITY, ENUM, RUNTIME_ENUM, DATATYPE, UNARY
    }

    protected Type type;

    public Class getJavaClass() {
        return javaClass;
    }

    /** The kind of value: as set, else read off the Java class (entity, enum, else a datatype). */
    public Type getType() {
        if (type != null) {
            return type;
        }
        if (javaClass != null && Entity.class.isAssignableFrom(javaClass)) {
            return Type.ENTITY;
        }
        if (javaClass != null && Enum.class.isAssignableFrom(javaClass)) {
            return Type.ENUM;
        }
        return Type.DATATYPE;
    }

    public void setType(Type type) {
        this.type = type;
    }

    protected java.util.List<java.util.function.Consumer<ParamValueChangedEvent>> paramValueChangeListeners =
            new java.util.ArrayList<>();

    /** Hears each change of the parameter's value. */
    public com.telsaria.bali.events.Subscription addParamValueChangeListener(
            java.util.function.Consumer<ParamValueChangedEvent> listener) {
        paramValueChangeListeners.add(listener);
        return () -> paramValueChangeListeners.remove(listener);
    }

    /** The value of a parameter changed. */
    public static class ParamValueChangedEvent extends java.util.EventObject {
        private final Object prevValue;
        private final Object value;

        public ParamValueChangedEvent(Param source, Object prevValue, Object value) {
            super(source);
            this.prevValue = prevValue;
            this.value = value;
        }

        @Override
        public Param getSource() {
            return (Param) super.getSource();
        }

        public Object getPrevValue() {
            return prevValue;
        }

        public Object getValue() {
            return value;
        }
    }
}
