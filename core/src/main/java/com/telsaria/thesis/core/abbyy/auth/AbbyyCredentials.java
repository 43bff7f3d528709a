/*
 * Builds an HTTP client credentials provider from an ABBYY authentication configuration.
 */
package com.telsaria.thesis.core.abbyy.auth;

import org.apache.http.client.CredentialsProvider;

public interface AbbyyCredentials {
    String NAME = "ts_AbbyyCredentials";

    CredentialsProvider getCredentialsProvider(AbbyyAuthConfig authConfig);
}
