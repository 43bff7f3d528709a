/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

/** The DBMS-specific helpers of the main database's type ({@link DbmsType}). */
public class DbmsSpecificFactory {

    public static SequenceSupport getSequenceSupport() {
        switch (DbmsType.getType()) {
            case "mssql":
                return new Mssql2012SequenceSupport();
            case "oracle":
                return new OracleSequenceSupport();
            default:
                return new PostgresSequenceSupport();
        }
    }
}
