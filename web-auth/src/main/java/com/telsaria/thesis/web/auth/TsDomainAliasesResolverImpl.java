package com.telsaria.thesis.web.auth;

import com.telsaria.cuba.core.sys.AppContext;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Resolves domain aliases from the application property thesis.web.ldap.domainAliases, a
 * comma-separated list of alias=DOMAIN pairs; aliases are matched ignoring case.
 */
@Component(TsDomainAliasesResolver.NAME)
public class TsDomainAliasesResolverImpl implements TsDomainAliasesResolver {

    @Override
    public String getDomainName(String alias) {
        String aliases = AppContext.getProperty("thesis.web.ldap.domainAliases");
        if (StringUtils.isNotBlank(aliases) && alias != null) {
            for (String pair : aliases.split(",")) {
                int pos = pair.indexOf('=');
                if (pos > 0 && pair.substring(0, pos).trim().equalsIgnoreCase(alias.trim())) {
                    return pair.substring(pos + 1).trim();
                }
            }
        }
        return alias;
    }
}
