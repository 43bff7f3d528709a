package com.telsaria.thesis.core.app.mobile.rest.app.appfolder.filter;

/**
 * Operation of a filter condition, read from the "operatorType" attribute of the condition element.
 */
public enum OperationType {
    EQUAL, IN, NOT_IN, NOT_EQUAL, GREATER, GREATER_OR_EQUAL, LESSER, LESSER_OR_EQUAL, CONTAINS, DOES_NOT_CONTAIN,
    NOT_EMPTY, STARTS_WITH, ENDS_WITH, DATE_INTERVAL
}
