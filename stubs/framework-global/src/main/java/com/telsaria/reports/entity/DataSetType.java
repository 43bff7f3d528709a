/* Stand-in for the framework (reports): the kinds of a band's data set, written from the project's callers. */
package com.telsaria.reports.entity;

/** How a data set gets its rows: one entity, a list of entities, or a Groovy script. */
public enum DataSetType {
    SINGLE, MULTI, GROOVY,
    /** A native SQL query; its :name parameters take the run's parameters. */
    SQL,
    /** A JPQL query; its :name parameters take the run's parameters. */
    JPQL
}
