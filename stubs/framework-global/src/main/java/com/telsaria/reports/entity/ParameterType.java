/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.entity;

/** The kind of value a report's input parameter takes. */
public enum ParameterType {
    DATE, TEXT, ENTITY, BOOLEAN, NUMERIC, ENTITY_LIST, ENUMERATION, DATETIME, TIME
}
