/*
 * Turns an ABBYY auth configuration into an Apache HttpClient credentials provider that holds NTLM
 * credentials.
 */
package com.telsaria.thesis.core.abbyy.auth;

import org.apache.commons.lang.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.springframework.stereotype.Component;

@Component(AbbyyCredentials.NAME)
public class AbbyyNtlmCredentials implements AbbyyCredentials {

    @Override
    public CredentialsProvider getCredentialsProvider(AbbyyAuthConfig authConfig) {
        String username = authConfig.getUsername();

        // A blank username means no authentication, and the method returns null instead of a
        // provider, so callers must handle null.
        if (StringUtils.isNotBlank(username)) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

            // The scope sets no host, port or realm restriction but ties the credentials to the
            // NTLM scheme. Password, workstation and domain are passed through as read.
            credentialsProvider.setCredentials(
                    new AuthScope(null, AuthScope.ANY_PORT, null, "ntlm"),
                    new NTCredentials(
                            username,
                            authConfig.getPassword(),
                            authConfig.getWorkstation(),
                            authConfig.getDomain()));

            return credentialsProvider;
        }

        return null;
    }
}
