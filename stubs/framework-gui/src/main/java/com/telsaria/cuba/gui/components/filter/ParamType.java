/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

/** The kind of value a filter parameter takes. */
public enum ParamType {
    STRING,
    DATE,
    DATETIME,
    BOOLEAN,
    BIGDECIMAL,
    DOUBLE,
    INTEGER,
    LONG,
    UUID
}
