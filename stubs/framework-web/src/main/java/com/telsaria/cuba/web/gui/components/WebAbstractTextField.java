/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.gui.components.Formatter;
import com.telsaria.cuba.gui.components.TextInputField;
import com.telsaria.cuba.gui.components.data.ConversionException;
import com.telsaria.cuba.gui.components.data.ValueSource;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.ui.AbstractTextField;

import java.text.ParseException;

/**
 * Base of the text fields over a Vaadin text field: the text typed is converted to the value's type (the bound
 * property's, or the datatype set), a value is shown through the formatter, its instance name or the datatype.
 */
public abstract class WebAbstractTextField<T extends AbstractTextField, V> extends WebAbstractField<T, V> {

    protected Class datatype;
    protected Formatter formatter;
    protected boolean trimming = true;
    protected TextInputField.CaseConversion caseConversion = TextInputField.CaseConversion.NONE;
    protected String conversionErrorMessage;

    /** The text typed is sent when the field is left, at Enter in a one-line field or at a shortcut, not at a pause. */
    protected void initComponent() {
        component.setValueChangeMode(ValueChangeMode.BLUR);
        component.addValueChangeListener(e -> {
            if (e.isUserOriginated() && !updatingInstance) {
                try {
                    V value = convertToModel(e.getValue());
                    component.setComponentError(null);
                    setValueFromPresentation(value);
                } catch (ConversionException ex) {
                    component.setComponentError(new UserError(getConversionErrorMessageInternal()));
                }
            }
        });
    }

    /** A field bound to a string column stops the typing at the column's length. */
    @Override
    protected void valueBindingConnected(ValueSource<V> valueSource) {
        Object length = metaPropertyPath != null ? metaPropertyPath.getMetaProperty().getAnnotations().get("length") : null;
        if (length instanceof Integer)
            setMaxLength((Integer) length);
    }

    /** The value of a text typed in the field. */
    @SuppressWarnings("unchecked")
    public V convertToModel(String componentRawValue) throws ConversionException {
        String text = componentRawValue;
        if (text != null && trimming) {
            text = text.trim();
        }
        if (text != null && caseConversion == TextInputField.CaseConversion.UPPER) {
            text = text.toUpperCase();
        } else if (text != null && caseConversion == TextInputField.CaseConversion.LOWER) {
            text = text.toLowerCase();
        }
        if (text == null || text.isEmpty()) {
            return null;
        }
        Class type = getModelType();
        if (type == null || type == String.class) {
            return (V) text;
        }
        Datatype dt = propertyDatatype(type);
        if (dt == null) {
            return (V) text;
        }
        try {
            return (V) dt.parse(text);
        } catch (ParseException | RuntimeException e) {
            throw new ConversionException("Unable to convert '" + text + "' to " + type.getSimpleName(), e);
        }
    }

    protected Class getModelType() {
        if (datatype != null) {
            return datatype;
        }
        return metaPropertyPath != null ? metaPropertyPath.getRangeJavaClass() : null;
    }

    @SuppressWarnings("unchecked")
    protected String convertToPresentation(V value) {
        if (value == null) {
            return "";
        }
        if (formatter != null) {
            return formatter.format(value);
        }
        // a reference by its instance name
        if (value instanceof Instance) {
            return ((Instance) value).getInstanceName();
        }
        Datatype dt = propertyDatatype(value instanceof java.util.Date ? java.util.Date.class : value.getClass());
        return dt != null ? dt.format(value) : value.toString();
    }

    /** The bound property's datatype (a date's: date, or date and time), else the one of the class. */
    protected Datatype propertyDatatype(Class type) {
        if (datatype == null && metaPropertyPath != null && metaPropertyPath.getRange().isDatatype()
                && metaPropertyPath.getRange().asDatatype().getJavaClass() == type) {
            return metaPropertyPath.getRange().asDatatype();
        }
        return Datatypes.get(type);
    }

    @Override
    protected void setValueToPresentation(V value) {
        component.setValue(convertToPresentation(value));
        component.setComponentError(null);
    }

    /** The message shown when the text typed cannot be converted. */
    protected String getConversionErrorMessageInternal() {
        return conversionErrorMessage != null ? conversionErrorMessage : "Invalid value";
    }

    public String getConversionErrorMessage() {
        return conversionErrorMessage;
    }

    public String getRawValue() {
        return component.getValue();
    }

    public String getInputPrompt() {
        return component.getPlaceholder();
    }

    public void setInputPrompt(String inputPrompt) {
        component.setPlaceholder(inputPrompt);
    }

    public void selectAll() {
        component.selectAll();
    }

    public void setCursorPosition(int position) {
        component.setCursorPosition(position);
    }

    public int getMaxLength() {
        return component.getMaxLength();
    }

    public void setMaxLength(int maxLength) {
        component.setMaxLength(maxLength);
    }
}
