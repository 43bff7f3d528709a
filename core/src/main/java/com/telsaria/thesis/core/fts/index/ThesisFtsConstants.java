/*
 * Four named string keys for the full-text index package, each a public static field.
 */
package com.telsaria.thesis.core.fts.index;

public class ThesisFtsConstants {
    public static String PARENT_NAME = "parentName";
    public static String THESIS_ENTITY_NAME = "thesisEntity";
    public static String PARENT_ID = "parentId";
    public static String THESIS_ID = "thesisId";
}
