/*
 * Declares application-sourced settings read through the platform Config mechanism: root
 * certificate aliases for GOST and RSA, an OCSP service URL, a keystore password and an HTTP
 * request method. Each setting has a default that is used when the property is unset.
 */
package com.telsaria.thesis.cryptopro.global.kazakhstands;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;

@Source(type = SourceType.APP)
public interface KazakhstanDSConfig extends Config {

    @Property("kazakhstanDS.rootGostAlias")
    @Default("kuc_gost")
    String getRootGostAlias();

    @Property("kazakhstanDS.rootRsaAlias")
    @Default("kuc_rsa")
    String getRootRsaAlias();

    @Property("kazakhstanDS.ocspServiceUrl")
    @Default("http://ocsp.pki.gov.kz")
    String getOcspUrl();

    /**
     * The getter returns a password, but it reads the property key kazakhstanDS.jreKeyStorePath.
     */
    @Property("kazakhstanDS.jreKeyStorePath")
    @Default("changeit")
    String getJreCertPathPassword();

    @Property("kazakhstanDS.httpRequestMethod")
    @Default("GET")
    String getHttpRequestMethod();
}
