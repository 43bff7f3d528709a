/*
 * Turns an entity name string into a localized caption: the name is looked up as a meta class, and
 * Messages is asked, in the given locale, for the text after the last dot of its Java class name
 * within the pack before that dot, so class a.b.Doc reads key Doc from pack a.b.
 */
package com.telsaria.thesis.core.app.formatters;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;

import java.util.Locale;

public class ClassNameFormatter {

    public String format(Object value, Locale loc){
        if (value == null)
            return null;
        else{
            if (value instanceof String){
                String str = (String) value;
                MetaClass metaClass = AppBeans.get(Metadata.class).getSession().getClass(str);
                // An unknown entity name becomes the literal string null, which has no dot and is
                // returned unchanged; any non-String value also gives null.
                str = metaClass != null ? metaClass.getJavaClass().getName() : "null";
                int dotIndex = str.lastIndexOf(".");
                if (dotIndex < 0)
                    return str;
                else return AppBeans.get(Messages.class).getMessage(str.substring(0, dotIndex), str.substring(dotIndex + 1, str.length()), loc);
            }
            else {
                return null;
            }
        }
    }
}
