/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.security.entity.EntityOp;

/** Permission checks for the current user. */
public interface Security {

    String NAME = "cuba_Security";

    boolean isEntityOpPermitted(MetaClass metaClass, EntityOp entityOp);

    /** The same check for the entity's Java class. */
    default boolean isEntityOpPermitted(Class<?> javaClass, EntityOp entityOp) {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        return isEntityOpPermitted(metadata.getClassNN(javaClass), entityOp);
    }

    boolean isSpecificPermitted(String name);

    /** Whether the current user may open the screen of that id. */
    boolean isScreenPermitted(String windowAlias);
}
