/*
 * Checks a login and password against LDAP. authenticate rejects an empty login or password, then
 * builds a Spring LdapTemplate from the current TsWebAuthConfig. It searches under the configured
 * base for a person whose login field matches the login, with a matching domain prefix or suffix
 * removed, and binds as that entry with the password. A false result and any runtime error both
 * end in a LoginException carrying a localized message.
 */
package com.telsaria.thesis.web.auth;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.global.LoginException;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.support.LdapUtils;

/**
 * Checks a login and password against the LDAP directory set in TsWebAuthConfig: the user's entry
 * is looked up with the configured service account, and the password is checked by binding with
 * the entry's name.
 */
public abstract class AbstractLdapAuthProvider implements ThesisAuthProvider {

    protected final Log log = LogFactory.getLog(getClass());

    @Override
    public void authenticate(String login, String rawPassword, Locale loginLocale) throws LoginException {
        // An empty password would make an anonymous bind, which the directory accepts.
        if (StringUtils.isBlank(login) || StringUtils.isEmpty(rawPassword)) {
            throw new LoginException(getMessage("activeDirectory.authenticationError", loginLocale,
                    "empty login or password"));
        }
        TsWebAuthConfig config = getConfig();
        boolean authenticated;
        try {
            // The empty name makes the search start at the context source's base. The template
            // binds as the matching entry with the password and gives false, not an exception,
            // when no entry matches or the password is refused.
            authenticated = createLdapTemplate(config)
                    .authenticate(LdapUtils.emptyLdapName(), buildPersonFilter(config, login), rawPassword);
        } catch (RuntimeException e) {
            log.debug("LDAP authentication error", e);
            throw new LoginException(getMessage("activeDirectory.authenticationError", loginLocale, e.getMessage()));
        }
        if (!authenticated) {
            throw new LoginException(getMessage("activeDirectory.authenticationError", loginLocale,
                    "bad login or password"));
        }
    }

    protected TsWebAuthConfig getConfig() {
        // Fetched again for each login rather than kept in a field.
        return AppBeans.get(Configuration.class).getConfig(TsWebAuthConfig.class);
    }

    /**
     * Built anew for each authentication; the service account from the settings does the search.
     */
    protected LdapTemplate createLdapTemplate(TsWebAuthConfig config) {
        LdapContextSource contextSource = new LdapContextSource();
        contextSource.setBase(config.getLdapBase());
        List<String> urls = config.getLdapUrls();
        contextSource.setUrls(urls.toArray(new String[urls.size()]));
        contextSource.setUserDn(config.getLdapUser());
        contextSource.setPassword(config.getLdapPassword());
        // Needed because the source is made outside a Spring container; it sets up the connection
        // environment from the values above.
        contextSource.afterPropertiesSet();

        LdapTemplate ldapTemplate = new LdapTemplate(contextSource);
        // Active Directory answers searches from the domain root with referrals, which would
        // otherwise raise a PartialResultException.
        ldapTemplate.setIgnorePartialResultException(true);
        return ldapTemplate;
    }

    /**
     * A person whose login field holds the login; the configured domain is taken off the login
     * first, as the remember-me checker does.
     */
    protected String buildPersonFilter(TsWebAuthConfig config, String login) {
        String userName = login;
        String domain = config.getLDAPDomain();
        if (StringUtils.isNotEmpty(domain)
                && (userName.toLowerCase().startsWith(domain.toLowerCase() + "\\")
                || userName.toLowerCase().endsWith("@" + domain.toLowerCase()))) {
            if (userName.contains("@")) {
                userName = userName.split("@")[0];
            }
            if (userName.contains("\\")) {
                userName = userName.substring(userName.lastIndexOf('\\') + 1);
            }
        }
        // With login field sAMAccountName and name "user", the encoded filter is
        // "(&(objectclass=person)(sAMAccountName=user))". EqualsFilter escapes special characters
        // in the value.
        AndFilter filter = new AndFilter();
        filter.and(new EqualsFilter("objectclass", "person"))
                .and(new EqualsFilter(config.getLdapUserLoginField(), userName));
        return filter.encode();
    }

    protected String getMessage(String key, Locale locale, Object... params) {
        // The bundle text is a String.format pattern that takes params; a null locale falls back
        // to the JVM default.
        return String.format(AppBeans.get(Messages.class).getMessage(ThesisAuthProvider.class, key,
                locale != null ? locale : Locale.getDefault()), params);
    }
}
