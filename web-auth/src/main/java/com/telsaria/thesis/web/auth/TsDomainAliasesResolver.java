package com.telsaria.thesis.web.auth;

/**
 * Returns internal domain name the user belong to by external domain name alias. If domain is not one of the aliases
 * then returned domain string will be the same as given.
 */
public interface TsDomainAliasesResolver {
    String NAME = "thesis_TsDomainResolver";

    /**
     * Given a name that is not an alias, returns it unchanged.
     */
    String getDomainName(String alias);
}
