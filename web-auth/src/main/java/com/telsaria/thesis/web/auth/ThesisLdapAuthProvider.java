package com.telsaria.thesis.web.auth;

/**
 * External authentication by the LDAP directory (Active Directory) set in TsWebAuthConfig. Named
 * in cuba.web.externalAuthenticationProviderClass; the LDAP login provider and remember-me
 * checker work with it.
 */
public class ThesisLdapAuthProvider extends AbstractLdapAuthProvider {
}
