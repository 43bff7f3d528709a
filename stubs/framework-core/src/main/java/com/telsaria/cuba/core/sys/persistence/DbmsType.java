/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

import com.telsaria.cuba.core.sys.AppContext;

/** The type of the main database, as the "cuba.dbmsType" property names it (postgres, mssql, oracle). */
public class DbmsType {

    public static String getType() {
        String type = AppContext.getProperty("cuba.dbmsType");
        return type == null ? "postgres" : type;
    }
}
