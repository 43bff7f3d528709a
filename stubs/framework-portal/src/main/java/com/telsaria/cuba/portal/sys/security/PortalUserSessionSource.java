/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.portal.sys.security;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSourceImpl;

import java.util.Locale;

/**
 * The portal's source of the current session: the one the request's security context holds. A request that comes
 * with no session (a calendar link, before the portal logs in) has the messages' default locale.
 */
public class PortalUserSessionSource extends UserSessionSourceImpl {

    @Override
    public Locale getLocale() {
        return checkCurrentUserSession() ? super.getLocale() : AppBeans.get(Messages.class).getTools().getDefaultLocale();
    }
}
