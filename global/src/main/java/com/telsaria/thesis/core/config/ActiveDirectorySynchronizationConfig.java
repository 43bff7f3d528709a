/*
 * Declares the typed settings for pulling users, groups and roles from an Active Directory source,
 * read and written through the platform Config mechanism, where each getter reads the key named in
 * its @Property annotation and each setter writes that key. Getters with a default annotation
 * return that value when the key is unset, while the user template and the attempt limit have no
 * fallback. The enabled flag, connection data, the attribute and role switches and the GSS
 * settings are independent keys, so code consuming them must check each one it relies on.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultString;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.TsGroup;
import com.telsaria.thesis.core.enums.ActiveDirectoryMiddleNameAttribute;

public interface ActiveDirectorySynchronizationConfig extends Config {

    /**
     * Master switch, false by default, so synchronization stays off until this key is set to true.
     */
    @Property("thesis.ADSynchronization.enabled")
    @DefaultBoolean(false)
    Boolean getEnabled();
    void setEnabled(Boolean value);

    @Property("thesis.ADSynchronization.connectionURL")
    @DefaultString("")
    String getConnectionURL();
    void setConnectionURL(String connectionURL);


    @Property("thesis.ADSynchronization.synchronizationGroupDN")
    @DefaultString("")
    String getSynchronizationGroupDN();
    void setSynchronizationGroupDN(String synchronizationGroupDN);


    @Property("thesis.ADSynchronization.securityPrincipal")
    @DefaultString("")
    String getSecurityPrincipal();
    void setSecurityPrincipal(String securityPrincipal);


    @Property("thesis.ADSynchronization.securityCredentials")
    @DefaultString("")
    String getSecurityCredentials();
    void setSecurityCredentials(String securityCredentials);

    /**
     * No default annotation, so this returns null until a User is stored under the key; code
     * copying fields from the template must handle that case.
     */
    @Property("thesis.ADSynchronization.userTemplate")
    User getUserTemplate();
    void setUserTemplate(User userTemplate);

    @Property("thesis.ADSynchronization.defaultPassword")
    @DefaultString("")
    String getDefaultPassword();
    void setDefaultPassword(String defaultPassword);


    @Property("thesis.ADSynchronization.notificationEmail")
    @DefaultString("")
    String getNotificationEmail();
    void setNotificationEmail(String notificationEmail);

    @Property("thesis.ADSynchronization.createEmployee")
    @DefaultBoolean(false)
    Boolean getCreateEmployee();
    void setCreateEmployee(Boolean createEmployee);

    @Property("thesis.ADSynchronization.synchronizationTime")
    @DefaultString("")
    String getSynchronizationTime();
    void setSynchronizationTime(String synchronizationTime);

    /**
     * Integer with no default, so it can be null rather than a number when the key is unset.
     */
    @Property("thesis.ADSynchronization.maxAttemptsNumber")
    Integer getMaxAttemptsNumber();
    void setMaxAttemptsNumber(Integer maxAttemptsNumber);

    @Property("thesis.ADSynchronization.synchronizeAttributes")
    @DefaultBoolean(false)
    Boolean getSynchronizeAttributes();
    void setSynchronizeAttributes(Boolean synchronizeAttributes);

    @Property("thesis.ADSynchronization.synchronizeRolesAndGroups")
    @DefaultBoolean(false)
    Boolean getSynchronizeRolesAndGroups();
    void setSynchronizeRolesAndGroups(Boolean synchronizeRolesAndGroups);

    @Property("thesis.ADSynchronization.domainName")
    @DefaultString("")
    String getDomainName();
    void setDomainName(String domainName);

    /**
     * The default is a reference string made of the entity name ts$Group and an identifier, turned
     * into a TsGroup instance when read.
     */
    @Property("thesis.ADSynchronization.defaultGroup")
    @Default("ts$Group-8e6306e2-9e10-414a-b437-24c91ffef804")
    TsGroup getDefaultGroup();
    void setDefaultGroup(TsGroup defaultGroup);

    @Property("thesis.ADSynchronization.defaultLanguage")
    @DefaultString("ru")
    String getDefaultLanguage();
    void setDefaultLanguage(String defaultLanguage);

    /**
     * The default text must match a constant name of ActiveDirectoryMiddleNameAttribute exactly,
     * since it becomes that enum value when read.
     */
    @Property("thesis.ADSynchronization.middleNameAttribute")
    @Default("DISPLAY_NAME_2")
    ActiveDirectoryMiddleNameAttribute getMiddleNameAttribute();
    void setMiddleNameAttribute(ActiveDirectoryMiddleNameAttribute middleNameAttribute);

    @Property("thesis.ADSynchronization.referralBehavior")
    @DefaultString("throw")
    String getReferralBehavior();
    void setReferralBehavior(String value);

    /**
     * GSS switch, false by default; the realm and KDC keys below belong with it and both default
     * to empty strings.
     */
    @Property("thesis.ADSynchronization.gss.enabled")
    @DefaultBoolean(false)
    Boolean getGssApiEnabled();
    void setGssApiEnabled(Boolean value);

    @Property("thesis.ADSynchronization.gss.realm")
    @DefaultString("")
    String getGssRealm();
    void setGssRealm(String value);

    @Property("thesis.ADSynchronization.gss.kdc")
    @DefaultString("")
    String getGssKdc();
    void setGssKdc(String value);
}
