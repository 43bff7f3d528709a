/*
 * Six grammatical cases as a plain enum, without ids or a lookup.
 */
package com.telsaria.thesis.core.enums;

public enum MorphologyCase {
    NOMINATIVE,
    GENITIVE,
    DATIVE,
    ACCUSATIVE,
    ABLATIVE,
    PREPOSITIONAL
}
