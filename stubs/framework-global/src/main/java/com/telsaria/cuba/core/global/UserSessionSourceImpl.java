/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.global.NoUserSessionException;
import com.telsaria.cuba.security.global.UserSession;

import java.util.Locale;
import java.util.UUID;

import org.springframework.stereotype.Component;

/** The session held by the current thread's security context (set when the user logs in). */
@Component(UserSessionSource.NAME)
public class UserSessionSourceImpl implements UserSessionSource {

    @Override
    public boolean checkCurrentUserSession() {
        SecurityContext context = AppContext.getSecurityContext();
        return context != null && context.getSession() != null;
    }

    @Override
    public UserSession getUserSession() {
        SecurityContext context = AppContext.getSecurityContext();
        if (context == null || context.getSession() == null) {
            throw new NoUserSessionException(context == null ? null : context.getSessionId());
        }
        return context.getSession();
    }

    @Override
    public UUID currentOrSubstitutedUserId() {
        return getUserSession().getCurrentOrSubstitutedUser().getId();
    }

    @Override
    public Locale getLocale() {
        return getUserSession().getLocale();
    }
}
