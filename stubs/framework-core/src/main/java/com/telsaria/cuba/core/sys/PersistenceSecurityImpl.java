/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.cuba.core.PersistenceSecurity;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.global.UserSession;

import javax.inject.Inject;
import java.util.Collection;

/**
 * Row-level security. No constraints are defined in this stand-in (the access groups hold none), so
 * queries and entities pass unchanged; session parameters are set from the user session.
 */
@org.springframework.stereotype.Component(PersistenceSecurity.NAME)
public class PersistenceSecurityImpl implements PersistenceSecurity {

    public static final String SESSION_PREFIX = "session$";

    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public boolean applyConstraints(Query query) {
        return false;
    }

    @Override
    public void applyConstraints(Collection<Entity> entities) {
    }

    @Override
    public void applyConstraints(Entity entity) {
    }

    @Override
    public void setQueryParam(Query query, String paramName) {
        if (!paramName.startsWith(SESSION_PREFIX))
            return;
        String attrName = paramName.substring(SESSION_PREFIX.length());
        UserSession session = userSessionSource.getUserSession();
        Object value;
        if ("userId".equals(attrName))
            value = session.getCurrentOrSubstitutedUser().getId();
        else if ("userLogin".equals(attrName))
            value = session.getCurrentOrSubstitutedUser().getLogin();
        else
            value = session.getAttribute(attrName);
        query.setParameter(paramName, value);
    }
}
