/*
 * Declares lookups of localized entity captions by grammatical case for an entity class and
 * locale, with plural and pattern variants.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.enums.MorphologyCase;

import java.util.Locale;

public interface MorphologyTools {
    String NAME = "thesis_MorphologyTools";

    String getEntityCaption(Class entityClass, Locale locale, MorphologyCase morphologyCase);

    String getEntityCaption(Class entityClass, Locale locale, MorphologyCase morphologyCase, Boolean isPlural);

    String getPatternEntityCaption(Class entityClass, Locale locale, MorphologyCase morphologyCase);
}
