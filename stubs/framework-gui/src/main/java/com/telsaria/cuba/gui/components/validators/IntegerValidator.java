/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.validators;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.ValidationException;

import java.text.ParseException;

import org.dom4j.Element;

/**
 * Checks that a value is an integer (text is parsed in the user's locale); with onlyPositive="true" it
 * must not be negative. The message comes from the element's "message" attribute.
 */
public class IntegerValidator implements Field.Validator {

    protected String message;
    protected String messagesPack;
    protected String onlyPositive;
    protected Messages messages = AppBeans.get(Messages.NAME);

    public IntegerValidator(Element element, String messagesPack) {
        this.message = element.attributeValue("message");
        this.onlyPositive = element.attributeValue("onlyPositive");
        this.messagesPack = messagesPack;
    }

    public IntegerValidator(String message) {
        this.message = message;
    }

    protected boolean checkPositive(Integer value) {
        return !Boolean.parseBoolean(onlyPositive) || value >= 0;
    }

    @Override
    public void validate(Object value) throws ValidationException {
        if (value == null) {
            return;
        }
        boolean result;
        if (value instanceof String) {
            try {
                Datatype<Integer> datatype = Datatypes.get("int");
                UserSessionSource uss = AppBeans.get(UserSessionSource.NAME);
                Integer num = datatype.parse((String) value, uss.getLocale());
                result = num != null && checkPositive(num);
            } catch (ParseException e) {
                result = false;
            }
        } else {
            result = value instanceof Integer && checkPositive((Integer) value);
        }
        if (!result) {
            String msg = message != null ? messages.getTools().loadString(messagesPack, message) : "Invalid value '%s'";
            throw new ValidationException(String.format(msg, value));
        }
    }
}
