/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

/** Database sequences on SQL Server 2012 and later (the project subclasses it and adds nothing). */
public class Mssql2012SequenceSupport implements SequenceSupport {

    @Override
    public String sequenceExistsSql(String sequenceName) {
        return "select name from sys.sequences where name = '" + sequenceName + "'";
    }

    @Override
    public String createSequenceSql(String sequenceName, long startValue, long increment) {
        return "create sequence " + sequenceName + " as bigint start with " + startValue + " increment by "
                + increment + " minvalue 0";
    }
}
