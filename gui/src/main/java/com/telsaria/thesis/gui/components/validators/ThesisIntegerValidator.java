/*
 * Extends the integer validator with an optional inclusive range taken from the XML element's
 * minValue, maxValue and rangeMessage attributes. validate runs the parent check first. A String
 * is then parsed with the int datatype in the session user's locale, while an Integer is checked
 * directly. A value outside the range produces a ValidationException with a formatted message.
 */
package com.telsaria.thesis.gui.components.validators;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.components.validators.IntegerValidator;

import java.text.ParseException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ThesisIntegerValidator extends IntegerValidator {

    /**
     * Bounds are kept as raw attribute text and parsed on each check. A blank or missing bound
     * switches that side off, while non-numeric text makes Integer.valueOf throw
     * NumberFormatException.
     */
    protected String minValue;
    protected String maxValue;
    protected String rangeMessage ;

    public ThesisIntegerValidator(Element element, String msgPack) {
        super(element, msgPack);
        minValue = element.attributeValue("minValue");
        maxValue = element.attributeValue("maxValue");
        rangeMessage = element.attributeValue("rangeMessage");
    }

    protected boolean checkIntegerOnMinValue(Integer val) {
        // Both bounds are inclusive: with minValue "5", 5 passes and 4 fails.
        return StringUtils.isBlank(minValue) || val >= Integer.valueOf(minValue);
    }

    protected boolean checkIntegerOnMaxValue(Integer val) {
        return StringUtils.isBlank(maxValue) || val <= Integer.valueOf(maxValue);
    }

    @Override
    public void validate(Object value) throws ValidationException {
        // If the parent check throws, the range check is never reached.
        super.validate(value);

        // A null value passes the range check.
        if (value == null) return;

        // Starts false, so any value that is neither a String nor an Integer is rejected.
        boolean inRange = false;
        if (value instanceof String) {
            try {
                Datatype<Integer> dt = Datatypes.get("int");
                UserSessionSource uss = AppBeans.get(UserSessionSource.NAME);
                Integer val = dt.parse((String) value, uss.getLocale());
                inRange = checkIntegerOnMinValue(val) && checkIntegerOnMaxValue(val) ;
            } catch (ParseException e) {
                // A string that cannot be parsed counts as out of range.
                inRange = false;
            }
        } else if (value instanceof Integer) {
            inRange = checkIntegerOnMinValue((Integer)value) && checkIntegerOnMaxValue((Integer)value) ;
        }

        if (!inRange) {
            // For example, with maxValue "10" and input "15", val is 15, the max check fails, and
            // rangeMessage is used if it is set. Otherwise the inherited message is used, and
            // either one is resolved through the messages pack. With neither set, the built-in
            // pattern is used.
            String msg = rangeMessage != null ? rangeMessage : this.message;
            if (msg != null)
                msg = messages.getTools().loadString(this.messagesPack, msg);
            else
                msg = "Invalid value '%s'";
            // Any %s in the message is replaced by the value as passed in, not the parsed integer.
            throw new ValidationException(String.format(msg, value));
        }
    }
}
