/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core;

import com.telsaria.cuba.core.entity.Entity;

import java.util.Collection;

/** Row-level security of the middleware: the constraints of the user's access group, applied to queries and entities. */
public interface PersistenceSecurity {

    String NAME = "cuba_PersistenceSecurity";

    /** Adds the user's constraints to the query; whether there were any. */
    boolean applyConstraints(Query query);

    /** Removes from the entities' collections what the constraints hide. */
    void applyConstraints(Collection<Entity> entities);

    void applyConstraints(Entity entity);

    /** Sets a "session$..." parameter of the query from the user session's attribute of that name. */
    void setQueryParam(Query query, String paramName);
}
