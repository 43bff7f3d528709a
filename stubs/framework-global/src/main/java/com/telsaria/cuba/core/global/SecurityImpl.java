/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.PermissionType;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/** Asks the current user's session. */
@Component(Security.NAME)
public class SecurityImpl implements Security {

    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public boolean isEntityOpPermitted(MetaClass metaClass, EntityOp entityOp) {
        return userSessionSource.getUserSession().isPermitted(PermissionType.ENTITY_OP, metaClass.getName() + ":" + entityOp.getId());
    }

    @Override
    public boolean isScreenPermitted(String windowAlias) {
        return userSessionSource.getUserSession().isPermitted(PermissionType.SCREEN, windowAlias);
    }

    @Override
    public boolean isSpecificPermitted(String name) {
        return userSessionSource.getUserSession().isSpecificPermitted(name);
    }
}
