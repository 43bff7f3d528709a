/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import java.util.Locale;

public abstract class AbstractCredentials implements Credentials {

    private static final long serialVersionUID = 1L;

    protected String login;
    protected Locale locale;

    protected AbstractCredentials(String login, Locale locale) {
        this.login = login;
        this.locale = locale;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    @Override
    public String getUserIdentifier() {
        return login;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /** Extra parameters the client tier hands to the login (such as "clientType"). */
    protected java.util.Map<String, Object> params = new java.util.HashMap<>();

    protected AbstractCredentials(String login, Locale locale, java.util.Map<String, Object> params) {
        this(login, locale);
        if (params != null) {
            this.params.putAll(params);
        }
    }

    public java.util.Map<String, Object> getParams() {
        return params;
    }

    public void setParams(java.util.Map<String, Object> params) {
        this.params = params;
    }

    /** The security scope the session is made for (the roles of a scope apply; default "GENERIC_UI"). */
    protected String securityScope = "GENERIC_UI";
    protected String clientInfo;
    protected com.telsaria.cuba.core.global.ClientType clientType;
    protected String ipAddress;
    protected boolean overrideLocale = true;
    protected boolean syncNewUserSessionReplication;
    protected java.util.Map<String, java.io.Serializable> sessionAttributes;

    public String getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(String clientInfo) {
        this.clientInfo = clientInfo;
    }

    public com.telsaria.cuba.core.global.ClientType getClientType() {
        return clientType;
    }

    public void setClientType(com.telsaria.cuba.core.global.ClientType clientType) {
        this.clientType = clientType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean isOverrideLocale() {
        return overrideLocale;
    }

    public void setOverrideLocale(boolean overrideLocale) {
        this.overrideLocale = overrideLocale;
    }

    public boolean isSyncNewUserSessionReplication() {
        return syncNewUserSessionReplication;
    }

    public void setSyncNewUserSessionReplication(boolean syncNewUserSessionReplication) {
        this.syncNewUserSessionReplication = syncNewUserSessionReplication;
    }

    public String getSecurityScope() {
        return securityScope;
    }

    public void setSecurityScope(String securityScope) {
        this.securityScope = securityScope;
    }

    /** Attributes the new session gets. */
    public java.util.Map<String, java.io.Serializable> getSessionAttributes() {
        return sessionAttributes;
    }

    public void setSessionAttributes(java.util.Map<String, java.io.Serializable> sessionAttributes) {
        this.sessionAttributes = sessionAttributes;
    }
}
