/*
 * Turns report field values into text. Any Date, including subclasses, uses the "date" datatype,
 * and other values use the datatype registered for their class. With a current user session the
 * value is formatted in the session locale, otherwise with the default format. Enums without a
 * datatype get their localized message, anything else falls back to toString, and null stays null.
 */
package com.telsaria.thesis.core.app.reporting;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.yarg.formatters.impl.DefaultFormatProvider;

import java.util.Date;

import javax.inject.Inject;

public class ThesisFieldFormatProvider implements DefaultFormatProvider {

    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Messages messages;

    @Override
    public String format(Object o) {
        if (o != null) {
            Datatype datatype;
            if (o instanceof Date)
                datatype = Datatypes.get("date");
            else
                datatype = Datatypes.get(o.getClass());

            if (datatype != null) {
                if (userSessionSource.checkCurrentUserSession())
                    return datatype.format(o, userSessionSource.getLocale());
                else
                    return datatype.format(o);
            } else {
                // Reached only when no datatype matched the value's class.
                if (o instanceof Enum){
                    return messages.getMessage((Enum)o);
                }
            }
            return o.toString();
        }
        return null;
    }
}
