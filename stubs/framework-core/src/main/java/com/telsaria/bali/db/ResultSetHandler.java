/* Stand-in for the framework (bali), written from the project's callers; not the maker's code. */
package com.telsaria.bali.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Turns a result set into a value. */
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws SQLException;
}
