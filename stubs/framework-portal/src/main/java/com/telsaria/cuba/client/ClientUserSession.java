/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client;

import com.telsaria.cuba.security.global.UserSession;

/**
 * A client tier's copy of a middleware user session: same id, user, roles, locale and attributes, with the
 * client's own address and client info.
 */
public class ClientUserSession extends UserSession {

    private static final long serialVersionUID = 1L;

    protected boolean authenticated = true;

    public ClientUserSession(UserSession src) {
        super(src.getId(), src.getUser(), src.getRoles(), src.getLocale(), src.isSystem());
        this.substitutedUser = src.getSubstitutedUser();
        this.address = src.getAddress();
        this.clientInfo = src.getClientInfo();
        for (String name : src.getAttributeNames()) {
            setAttribute(name, src.getAttribute(name));
        }
        this.permissions.addAll(src.getPermissions());
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
