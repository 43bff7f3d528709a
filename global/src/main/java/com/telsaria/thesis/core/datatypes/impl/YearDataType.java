/*
 * Handles years as integers whose text form does not depend on the locale. Both locale overloads
 * drop the locale and call the inherited single-argument format and parse. createFormat builds a
 * DecimalFormat from the inherited formatPattern when one is set, and from the ungrouped "####"
 * pattern otherwise.
 */
package com.telsaria.thesis.core.datatypes.impl;

import com.telsaria.chile.core.annotations.JavaClass;
import com.telsaria.chile.core.datatypes.impl.IntegerDatatype;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Element;

@JavaClass(Integer.class)
public class YearDataType extends IntegerDatatype {

    public static final DecimalFormat DEFAULT_FORMATTER = new DecimalFormat("####");

    /**
     * The configuration element is passed straight to IntegerDatatype, which owns whatever it
     * reads from it.
     */
    public YearDataType(Element element) {
        super(element);
    }

    @Nonnull
    public String format(@Nullable Object value, @Nonnull Locale locale) {
        // The locale is ignored, so a year formats the same way under every locale.
        return format(value);
    }

    @Override
    public Integer parse(@Nullable String value, @Nonnull Locale locale) throws ParseException {
        // As with format, the locale plays no part, so the same text gives the same Integer
        // whatever locale the caller passes.
        return parse(value);
    }

    @Nonnull
    @Override
    protected DecimalFormat createFormat() {
        DecimalFormat formatter;
        // A configured pattern takes priority over the default, so a pattern with grouping would
        // bring the separator back.
        if (formatPattern != null) {
            formatter = new DecimalFormat(formatPattern);
        } else {
            // With no configured pattern, every call returns a fresh "####" instance. That
            // pattern has no grouping, so 2024 formats as "2024", not "2,024".
            formatter = new DecimalFormat("####");
        }

        return formatter;
    }
}
