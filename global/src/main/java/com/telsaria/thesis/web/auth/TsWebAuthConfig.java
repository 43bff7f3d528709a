package com.telsaria.thesis.web.auth;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.type.CommaSeparatedStringListTypeFactory;
import com.telsaria.cuba.core.config.type.Factory;

import java.util.List;

/**
 * External (LDAP / Active Directory) authentication of the web client and portal, read from the
 * application properties.
 */
@Source(type = SourceType.APP)
public interface TsWebAuthConfig extends Config {

    /**
     * True when users log in through the external provider instead of the built-in login form.
     * Same key the middleware reads and the web client turns off for edition 1.
     */
    @Property("thesis.web.externalAuthentication")
    @DefaultBoolean(false)
    boolean getExternalAuthentication();

    /**
     * Class of the ThesisAuthProvider that AuthProviderFactory instantiates.
     */
    @Property("cuba.web.externalAuthenticationProviderClass")
    @Default("com.telsaria.thesis.web.auth.ThesisLdapAuthProvider")
    String getExternalAuthenticationProviderClass();

    /**
     * When true, a remember-me login is checked against the directory as well.
     */
    @Property("thesis.web.externalAuthenticationRememberMeVerification")
    @DefaultBoolean(false)
    boolean getExternalAuthenticationRememberMeVerification();

    /**
     * Password of the trusted client (web and portal tiers logging users in on the middleware).
     */
    @Property("cuba.trustedClientPassword")
    String getTrustedClientPassword();

    @Property("cuba.web.ldap.base")
    String getLdapBase();

    /**
     * Comma-separated LDAP server URLs; empty when none is set.
     */
    @Property("cuba.web.ldap.urls")
    @Factory(factory = CommaSeparatedStringListTypeFactory.class)
    @Default("")
    List<String> getLdapUrls();

    @Property("cuba.web.ldap.user")
    String getLdapUser();

    @Property("cuba.web.ldap.password")
    String getLdapPassword();

    /**
     * Directory attribute that holds the login.
     */
    @Property("cuba.web.ldap.userLoginField")
    @Default("sAMAccountName")
    String getLdapUserLoginField();

    /**
     * Domain a login may carry ("DOMAIN\\login" or "login@domain"); stripped before the lookup.
     */
    @Property("thesis.web.ldap.domain")
    String getLDAPDomain();
}
