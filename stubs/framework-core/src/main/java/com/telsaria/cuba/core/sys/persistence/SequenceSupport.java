/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

/** The SQL of database sequences in one DBMS's dialect. */
public interface SequenceSupport {

    /** A query giving a row when the sequence exists. */
    String sequenceExistsSql(String sequenceName);

    String createSequenceSql(String sequenceName, long startValue, long increment);
}
