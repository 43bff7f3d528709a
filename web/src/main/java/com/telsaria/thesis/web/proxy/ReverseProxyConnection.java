/*
 * Adds an Active Directory login that prefixes a configured domain alias, checks the password
 * through the auth provider bean, and only then completes the login through the parent connection.
 */
package com.telsaria.thesis.web.proxy;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.web.DefaultConnection;
import com.telsaria.cuba.web.auth.CubaAuthProvider;

import java.util.Locale;

@SuppressWarnings("serial")
public class ReverseProxyConnection extends DefaultConnection{

    /**
     * Read once when the class loads, so a changed alias takes effect only after a restart.
     */
    private static final String domain;

    static {
        Configuration conf = AppBeans.get(Configuration.NAME);
        ReverseProxyConfig reverseProxyConfig = conf.getConfig(ReverseProxyConfig.class);
        domain = reverseProxyConfig.getDomainAlias();
    }

    public void loginActiveDirectory(String login, String pass, Locale locale) throws LoginException {
        // For alias D and login user the result is Duser, while a login that already starts with
        // the alias is left alone.
        if (!login.startsWith(domain)) {
            login = domain + login;
        }
        try {
            CubaAuthProvider authProvider = AppBeans.get("cuba_AuthProvider");
            authProvider.authenticate(login, pass, locale);
        } catch (Exception ex) {
            // Any failure becomes a LoginException carrying the same message, so the parent login
            // is reached only after authentication succeeds.
            throw new LoginException(ex.getMessage());
        }
        super.loginActiveDirectory(login, locale);
    }
}
