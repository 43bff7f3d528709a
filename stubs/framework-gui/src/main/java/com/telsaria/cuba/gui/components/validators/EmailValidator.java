/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.validators;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.ValidationException;

import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Checks that a text is an e-mail address, or several separated by ";" or ",". The message comes from the
 * element's "message" attribute (a "msg://" key of the messages pack).
 */
public class EmailValidator implements Field.Validator {

    protected static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@([A-Za-z0-9-]+\\.)+[A-Za-z0-9-]{2,}$");

    protected String message;
    protected String messagesPack;
    protected Messages messages = AppBeans.get(Messages.NAME);

    public EmailValidator(Element element, String messagesPack) {
        this.message = element.attributeValue("message");
        this.messagesPack = messagesPack;
    }

    @Override
    public void validate(Object value) throws ValidationException {
        if (value == null || value.toString().trim().isEmpty()) {
            return;
        }
        for (String address : value.toString().split("[;,]")) {
            if (!EMAIL_PATTERN.matcher(address.trim()).matches()) {
                String msg = message != null ? messages.getTools().loadString(messagesPack, message) : "Invalid e-mail '%s'";
                throw new ValidationException(String.format(msg, value));
            }
        }
    }
}
