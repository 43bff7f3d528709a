/*
 * Turns a MultiLanguageString into its display caption by passing its JSON to
 * MultiLanguageProvider.getCaption. It serves both as a Vaadin 7 presentation converter and as a
 * plain Function, which WebMultiLanguageField uses as its option caption provider. Null maps to
 * null through the converter but to an empty string through the Function.
 */
package com.telsaria.thesis.web.gui.components.multi_language;

import com.telsaria.thesis.core.app.multi_language.MultiLanguageProvider;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import com.vaadin.v7.data.util.converter.Converter;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

public class MultiLanguageConverter implements Converter<String, MultiLanguageString>,
                                               Function<MultiLanguageString, String> {

    @Override
    public MultiLanguageString convertToModel(String value, Class<? extends MultiLanguageString> targetType, Locale locale) throws ConversionException {
        return null;
    }

    @Override
    public String convertToPresentation(MultiLanguageString value, Class<? extends String> targetType, Locale locale) throws ConversionException {
        // Null stays null here, unlike apply, which returns "".
        return value != null ? MultiLanguageProvider.getCaption(value.getJson()) : null;
    }

    public Class<MultiLanguageString> getModelType() {
        return MultiLanguageString.class;
    }

    public Class<String> getPresentationType() {
        return String.class;
    }

    @Override
    public String apply(MultiLanguageString value) {
        // Returns "" for null so a caption provider always gets a string.
        return value != null ? MultiLanguageProvider.getCaption(value.getJson()) : "";
    }

    /**
     * Keeps the Function default composition: the result of before is fed into this converter's
     * apply.
     */
    @Override
    public <V> Function<V, String> compose(Function<? super V, ? extends MultiLanguageString> before) {
        Objects.requireNonNull(before);
        return v -> apply(before.apply(v));
    }

    @Override
    public <V> Function<MultiLanguageString, V> andThen(Function<? super String, ? extends V> after) {
        Objects.requireNonNull(after);
        // Applies this converter first and then after, matching Function.andThen.
        return s -> after.apply(apply(s));
    }
}
