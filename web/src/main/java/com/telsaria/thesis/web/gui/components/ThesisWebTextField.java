package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.data.ConversionException;
import com.telsaria.cuba.web.gui.components.WebTextField;

import org.apache.commons.lang3.StringUtils;

public class ThesisWebTextField<V> extends WebTextField<V>
        implements CanConvertToModel<V> {

    @Override
    protected String getConversionErrorMessageInternal() {
        // A conversion message set explicitly on the field always wins over the label-based
        // message.
        String customErrorMessage = getConversionErrorMessage();
        if (StringUtils.isNotEmpty(customErrorMessage)) {
            return customErrorMessage;
        }

        Label<?> labelValue = findComponentRelatedLabel();
        Object value = labelValue == null ? null : labelValue.getValue();

        // Only a non-blank string label value is put into the message; any other value falls back
        // to the default text.
        if (value instanceof String && StringUtils.isNotBlank((String) value)) {
            Messages messages = AppBeans.get(Messages.class);
            return messages.formatMainMessage("thesis.conversion.error", value);
        }

        return super.getConversionErrorMessageInternal();
    }

    /**
     * Returns related field label.
     * <p>
     * For {@code someFiledId} it will return label component with
     * {@code someFiledIdLabel} id
     *
     * @return component label or null, if for not set field id, or when there is no component with {@code someFiledIdLabel} id
     */
    protected Label<?> findComponentRelatedLabel() {
        if (id == null) {
            return null;
        }
        // Example: a field with id "amount" looks for a Label with id "amountLabel" among the
        // frame's components.
        String labelId = id + "Label";
        for (Component c : getFrame().getComponents()) {
            if (c instanceof Label && labelId.equals(c.getId())) {
                return (Label) c;
            }
        }
        return null;
    }

    @Override
    public V convertToModel(String componentRawValue) throws ConversionException {
        return super.convertToModel(componentRawValue);
    }
}
