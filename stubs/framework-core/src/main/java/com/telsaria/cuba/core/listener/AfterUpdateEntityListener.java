/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.listener;

import java.sql.Connection;

/** Called after an entity of the listened class is updated, on the transaction's connection. */
public interface AfterUpdateEntityListener<T> {

    void onAfterUpdate(T entity, Connection connection);
}
