package com.telsaria.cuba.security.auth;

import com.telsaria.cuba.core.sys.AppContext;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(ThesisAuthenticationHelper.NAME)
public class ThesisAuthenticationHelper {

    public static final String NAME = "thesis_authenticationHelper";

    /**
     * Parse login for ActiveDirectory.
     * @param login input login
     * @return converted login
     */
    public String convertLoginString(String login) {
        // The configured domain, when it applies, wins over any other conversion.
        String loginWithLDAPDomain = getLoginWithLDAPDomain(login);
        if (loginWithLDAPDomain != null)
            return loginWithLDAPDomain;

        int i = login.indexOf("@");
        if (i >= 0) {
            String domain = login.substring(i + 1);
            String userName = login.substring(0, i);
            return domain + "\\" + userName;
        }
        return login;
    }

    /**
     * If userName doesn't contain '\' or '@' then add domain name.
     * Domain name should be specified in 'thesis.web.ldap.domain' property.
     * @param login initial user login
     * @return converted login (if needed to convert) or null
     */
    protected String getLoginWithLDAPDomain(String login) {
        boolean useADAuth = BooleanUtils.toBoolean(AppContext.getProperty("thesis.web.externalAuthentication"));
        String LDAPDomain = AppContext.getProperty("thesis.web.ldap.domain");

        // Applies only when external authentication is on and a domain is configured; otherwise
        // null sends the caller on to the '@' conversion.
        if (useADAuth && StringUtils.isNotEmpty(LDAPDomain)) {
            if (!login.contains("\\") && !login.contains("@")) {
                return LDAPDomain + "\\" + login;
            }
        }
        return null;
    }
}
