/*
 * Kinds of filter condition, read from a condition's type attribute.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.appfolder.filter;

public enum ConditionType {
    PROPERTY,
    CUSTOM
}
