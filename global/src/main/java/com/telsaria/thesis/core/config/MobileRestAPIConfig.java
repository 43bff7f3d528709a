/*
 * Holds mobile REST settings read from application properties (SourceType.APP) rather than the
 * database: a trusted client password, a JSON date pattern, a default algorithm identifier and a
 * default trust store password, none of which has a setter.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;

@Source(type = SourceType.APP)
public interface MobileRestAPIConfig extends Config {
    @Property("cuba.trustedClientPassword")
    String getTrustedClientPassword();

    /**
     * The quoted 'T' is a literal letter placed between the date part and the time part.
     */
    @Property("thesis.mobile-rest.json.date.format")
    @Default("yyyy-MM-dd'T'HH:mm:ss")
    String getDateFormat();

    @Property("thesis.mobile-rest.crypto-pro.defaultAlgorithmValue")
    @Default("1.2.643.2.2.19")
    String getCryptoProDefaultAlgorithmValue();

    @Property("thesis.mobile-rest.trustStoreDefaultPassword")
    @Default("changeit")
    String getTrustStoreDefaultPassword();
}
