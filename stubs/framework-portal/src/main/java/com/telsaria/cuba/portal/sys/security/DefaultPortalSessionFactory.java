/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.portal.sys.security;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.portal.security.PortalSession;
import com.telsaria.cuba.security.global.UserSession;
import org.springframework.stereotype.Component;

import java.util.Locale;

/** Makes portal sessions: of a user's middleware session, or anonymous (no session) in a locale. */
@Component(DefaultPortalSessionFactory.NAME)
public class DefaultPortalSessionFactory {

    public static final String NAME = "cuba_PortalSessionFactory";

    public PortalSession createPortalSession(UserSession userSession, Locale locale) {
        if (userSession != null) {
            return new PortalSession(userSession);
        }
        return new PortalSession(locale != null ? locale : AppBeans.get(MessageTools.class).getDefaultLocale());
    }
}
