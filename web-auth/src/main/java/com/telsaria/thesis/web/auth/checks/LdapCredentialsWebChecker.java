/*
 * Rejects remember-me logins that the directory says should no longer succeed. The check method
 * looks up the user by login and then that user's remember-me token in the database. It then
 * searches the directory for a person entry matching the login, with any configured domain prefix
 * or suffix removed. The first result is read into an LdapEntryInfo, and its account-control
 * flags, password-set time and account-expiry time decide whether to throw
 * BadCredentialsException. The directory template that check uses is built once in init, and only
 * when isActive holds at that moment.
 */
package com.telsaria.thesis.web.auth.checks;

import com.google.common.base.Strings;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.auth.RememberMeCredentials;
import com.telsaria.cuba.security.entity.RememberMeToken;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.BadCredentialsException;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.thesis.web.auth.ThesisAuthProvider;
import com.telsaria.thesis.web.auth.ThesisLdapAuthProvider;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.lang.StringUtils;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.stereotype.Component;

/**
 * Re-checks a remember-me login against the directory: disabled, locked or expired accounts, and
 * passwords changed after the token was issued, are rejected.
 */
@Component("thesis_LdapCredentialsWebChecker")
public class LdapCredentialsWebChecker implements ThesisUserCredentialsWebChecker {
    /**
     * userAccountControl bit masks tested by isUacHas.
     */
    protected static final long UAC_ACCOUNT_DISABLE = 0x2L; // UF_ACCOUNT_DISABLE
    protected static final long UAC_LOCKOUT = 0x10L; // UF_LOCKOUT
    protected static final long UAC_PASSWORD_EXPIRED = 8388608L; // 0x800000
    @Inject
    protected TsWebAuthConfig webAuthConfig;

    /**
     * Only the runtime type of this provider matters: isActive requires it to be a
     * ThesisLdapAuthProvider.
     */
    @Inject
    protected ThesisAuthProvider authProvider;

    @Inject
    protected DataManager dataManager;

    /**
     * Supplies the current time that the converted accountExpires date is compared against.
     */
    @Inject
    protected TimeSource timeSource;

    /**
     * Used only to read the LDAP domain in buildPersonFilter; the connection settings and login
     * field come from webAuthConfig.
     */
    @Inject
    protected TsWebAuthConfig thesisWebAuthConfig;

    /**
     * Stays null unless init ran while isActive was true; both fields are written only there.
     */
    protected LdapTemplate ldapTemplate;
    protected LdapContextSource ldapContextSource;

    @Override
    public void check(Credentials credentials) throws LoginException {
        // Other credential types, and remember-me while inactive, pass without checks.
        if (credentials instanceof RememberMeCredentials) {
            RememberMeCredentials rememberMeCredentials = (RememberMeCredentials) credentials;
            if (isActive()) {
                String login = rememberMeCredentials.getLogin();
                if (Strings.isNullOrEmpty(login)) {
                    throw new BadCredentialsException("Empty login is not valid");
                }

                // The lookup is case-insensitive and skips users marked inactive, so an inactive
                // account also fails here with "User not found".
                User user = loadUser(login);
                if (user == null) {
                    throw new BadCredentialsException("User not found");
                }

                // The token must belong to this user; a valid token string that belongs to another
                // user's id yields null.
                RememberMeToken loginToken = loadRememberMeToken(user, rememberMeCredentials.getRememberMeToken());
                if (loginToken == null) {
                    throw new BadCredentialsException("RememberMe token not found");
                }

                // Only the first matching entry is used; with no match every directory check is
                // skipped and the login is allowed.
                List<LdapEntryInfo> ldapEntryInfos = ldapTemplate.search(
                        LdapQueryBuilder.query()
                                .base(LdapUtils.emptyLdapName())
                                .filter(buildPersonFilter(rememberMeCredentials.getLogin())),
                        (Attributes attrs) -> new LdapEntryInfo(attrs));
                if(ldapEntryInfos.size() > 0) {
                    LdapEntryInfo ldapEntryInfo = ldapEntryInfos.get(0);
                    if(ldapEntryInfo.isUacHas(UAC_ACCOUNT_DISABLE)) {
                        throw new BadCredentialsException("The user account is disabled");
                    }

                    if(ldapEntryInfo.isUacHas(UAC_LOCKOUT)) {
                        throw new BadCredentialsException("The user account is lockout");
                    }

                    if(ldapEntryInfo.isUacHas(UAC_PASSWORD_EXPIRED)) {
                        throw new BadCredentialsException("The user’s password has expired");
                    }

                    // A missing or non-positive pwdLastSet is treated as a changed password, as is
                    // a token created at or before the last password set.
                    if(ldapEntryInfo.getPwdLastSet()==null
                            || ldapEntryInfo.getPwdLastSet()<=0
                            || !loginToken.getCreateTs().after(ldapEntryInfo.getPwdLastSetAsDate())
                    ) {
                        throw new BadCredentialsException("The user’s password has changed");
                    }

                    // Zero and Long.MAX_VALUE are skipped, so only a real date in the past or now
                    // rejects the account.
                    if(ldapEntryInfo.getAccountExpires()!=null
                            && ldapEntryInfo.getAccountExpires()>0
                            && ldapEntryInfo.getAccountExpires()<Long.MAX_VALUE
                            && (!timeSource.currentTimestamp().before(ldapEntryInfo.getAccountExpiresAsDate()))
                    ) {
                        throw new BadCredentialsException("The user’s account has expired");
                    }
                }
            }
        }
    }

    /**
     * ldapTemplate is built in init only when this returns true, so check must call it before
     * using the template.
     */
    protected boolean isActive() {
        return webAuthConfig.getExternalAuthentication()
                && webAuthConfig.getExternalAuthenticationRememberMeVerification()
                && authProvider instanceof ThesisLdapAuthProvider;
    }

    /**
     * Runs once at bean creation; changing the config flags later does not create the template.
     */
    @PostConstruct
    public void init() {
        if (isActive()) {
            // The context source exists only while the checker is active, and it is configured
            // fully before the template wraps it.
            ldapContextSource = new LdapContextSource();
            // Fails startup with every missing LDAP setting listed when the checker is active.
            checkRequiredConfigProperties(webAuthConfig);
            ldapContextSource.setBase(webAuthConfig.getLdapBase());
            List<String> ldapUrls = webAuthConfig.getLdapUrls();
            // The configured URL list is copied into the array form the context source expects.
            ldapContextSource.setUrls(ldapUrls.toArray(new String[ldapUrls.size()]));
            ldapContextSource.setUserDn(webAuthConfig.getLdapUser());
            ldapContextSource.setPassword(webAuthConfig.getLdapPassword());
            // Called after every setter because it builds the connection environment from the
            // values set above; settings changed after this point are not guaranteed to take
            // effect.
            ldapContextSource.afterPropertiesSet();

            ldapTemplate = new LdapTemplate(ldapContextSource); // catches Java NamingExceptions
            // Partial results such as referrals are ignored instead of failing the search.
            ldapTemplate.setIgnorePartialResultException(true);
        }
    }

    protected String buildPersonFilter(String login) {
        String loginWithoutDomain = login;
        // The domain is stripped only when the login starts with "domain\" or ends with "@domain",
        // compared case-insensitively. With domain "CORP", both "corp\jdoe" and "jdoe@CORP" become
        // "jdoe", while "jdoe@other" is searched unchanged.
        if (StringUtils.isNotEmpty(thesisWebAuthConfig.getLDAPDomain())
                && (loginWithoutDomain.toLowerCase().startsWith(thesisWebAuthConfig.getLDAPDomain().toLowerCase() + "\\")
                || loginWithoutDomain.toLowerCase().endsWith("@" + thesisWebAuthConfig.getLDAPDomain().toLowerCase()))) {
            if (loginWithoutDomain.contains("@")) {
                // Keeps the text before the first "@", so "jdoe@corp" gives "jdoe".
                loginWithoutDomain = loginWithoutDomain.split("@")[0];
            }
            if (loginWithoutDomain.contains("\\")) {
                // The regex "\\\\" matches one literal backslash, and the last piece is taken, so
                // "corp\jdoe" gives "jdoe".
                String[] parts = loginWithoutDomain.split("\\\\");
                loginWithoutDomain = parts[parts.length-1];
            }
        }
        AndFilter filter = new AndFilter();
        // With login field "uid" and login "jdoe", this encodes to
        // "(&(objectclass=person)(uid=jdoe))"; the field name itself comes from configuration and
        // is not escaped.
        filter.and(new EqualsFilter("objectclass", "person"))
                .and(new EqualsFilter(webAuthConfig.getLdapUserLoginField(), loginWithoutDomain));
        // EqualsFilter escapes the value, so special characters in the login cannot alter the
        // filter.
        return filter.encode();
    }

    protected void checkRequiredConfigProperties(TsWebAuthConfig webAuthConfig) {
        // All missing settings are collected first, so a single exception reports every gap
        // instead of only the first one.
        List<String> missingProperties = new ArrayList<>();
        if (StringUtils.isBlank(webAuthConfig.getLdapBase())) {
            missingProperties.add("cuba.web.ldap.base");
        }
        if (webAuthConfig.getLdapUrls().isEmpty()) {
            missingProperties.add("cuba.web.ldap.urls");
        }
        if (StringUtils.isBlank(webAuthConfig.getLdapUser())) {
            missingProperties.add("cuba.web.ldap.user");
        }
        if (StringUtils.isBlank(webAuthConfig.getLdapPassword())) {
            missingProperties.add("cuba.web.ldap.password");
        }
        if (!missingProperties.isEmpty()) {
            throw new IllegalStateException("Please configure required application properties for LDAP integration: \n"
                    + StringUtils.join(missingProperties, "\n"));
        }
    }

    @Nullable
    protected RememberMeToken loadRememberMeToken(User user, String rememberMeToken) {
        LoadContext<RememberMeToken> lc = new LoadContext<>(RememberMeToken.class);
        // Matching on both the token string and the user id ties the token to the user already
        // loaded by login.
        lc.setQueryString("select rt from sec$" + "RememberMeToken rt where rt.token = :token and rt.user.id = :userId")
                .setParameter("token", rememberMeToken)
                .setParameter("userId", user.getId());
        // Returns null when no row matches, and check turns that into a "RememberMe token not
        // found" rejection.
        return dataManager.load(lc);
    }

    @Nullable
    protected User loadUser(String login) {
        if (login == null)
            throw new IllegalArgumentException("Login is null");

        LoadContext<User> lc = new LoadContext<>(User.class);
        // A null active flag counts as active; the login is lowercased so it matches the stored
        // loginLowerCase column.
        lc.setQueryString("select u from sec$" + "User u where u.loginLowerCase = :usr and (u.active = true or u.active is null)")
                .setParameter("usr", login.toLowerCase());
        return dataManager.load(lc);
    }

    /**
     * Converts 100-nanosecond ticks since 1601 to Java milliseconds; e.g. ticks 116444736000000000
     * / 10000 − 11644473600000 gives 0, the 1970 epoch.
     */
    protected Date fileTimeToDate(long dateTimeTicks) {
        long fileTime = (dateTimeTicks / 10000) - 11644473600000L; //number of milliseconds between 12:00AM January 1, 1601 UTC and 12:00AM January 1, 1970 UTC = 11644473600000L
        return new Date(fileTime);
    }

    /**
     * Inner (non-static) class so its date getters can call the outer fileTimeToDate; each
     * instance holds the three numeric attributes of one search result.
     */
    protected class LdapEntryInfo {

        protected Long pwdLastSet;
        protected Long accountExpires; //EX 9223372036854775807 для "никогда не истекать"
        protected Long userAccountControl;

        public LdapEntryInfo() {
        }

        /**
         * Each attribute becomes null when absent; a non-numeric value throws
         * NumberFormatException.
         */
        public LdapEntryInfo(Attributes attributes) throws NamingException {
            pwdLastSet = getLongAttributeValue(attributes, "pwdlastset");
            accountExpires = getLongAttributeValue(attributes, "accountexpires");
            userAccountControl = getLongAttributeValue(attributes, "useraccountcontrol");
        }

        protected Long getLongAttributeValue(Attributes attributes, String attrID) throws NamingException {
            Attribute attribute = attributes.get(attrID);
            // Only the first value of the attribute is read, and a present attribute with a null
            // first value is treated like an absent one.
            if (attribute != null && attribute.get() != null) {
                // The value is parsed from its string form, so "514" becomes 514L.
                return Long.parseLong(attribute.get().toString());
            }
            return null;
        }

        public Long getPwdLastSet() {
            return pwdLastSet;
        }

        /**
         * Returns null when the attribute was absent; check tests getPwdLastSet for null before
         * calling this, so the conversion never receives null there.
         */
        public Date getPwdLastSetAsDate() {
            if (getPwdLastSet() == null)
                return null;

            return fileTimeToDate(getPwdLastSet());
        }

        public void setPwdLastSet(Long pwdLastSet) {
            this.pwdLastSet = pwdLastSet;
        }

        public Long getAccountExpires() {
            return accountExpires;
        }

        /**
         * Like getPwdLastSetAsDate; check calls it only after confirming that accountExpires is
         * non-null, positive and below Long.MAX_VALUE.
         */
        public Date getAccountExpiresAsDate() {
            if (getAccountExpires() == null)
                return null;

            return fileTimeToDate(getAccountExpires());
        }

        public void setAccountExpires(Long accountExpires) {
            this.accountExpires = accountExpires;
        }

        public Long getUserAccountControl() {
            return userAccountControl;
        }

        public void setUserAccountControl(Long userAccountControl) {
            this.userAccountControl = userAccountControl;
        }

        /**
         * A null userAccountControl means no flag is set.
         */
        public boolean isUacHas(long flag) {
            // Any overlap with the mask counts. For example, userAccountControl 514 with flag 0x2
            // gives 514 & 2 = 2 > 0, so it returns true, while with flag 0x10 it gives 0, so it
            // returns false.
            if (getUserAccountControl() != null)
                return (getUserAccountControl() & (long) flag) > 0L;
            else
                return false;
        }
    }
}
