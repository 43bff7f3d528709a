/*
 * Binds the ABBYY auth settings to thesis.comparison properties, so this config can be passed
 * wherever an AbbyyAuthConfig is expected, such as to AbbyyNtlmCredentials.
 */
package com.telsaria.thesis.core.abbyy.comparison;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.thesis.core.abbyy.auth.AbbyyAuthConfig;

@Source(type = SourceType.APP)
public interface TezisComparisonConfig extends Config, AbbyyAuthConfig {

    @Property("thesis.comparison.domain")
    String getDomain();

    @Property("thesis.comparison.workstation")
    String getWorkstation();

    @Property("thesis.comparison.username")
    String getUsername();

    @Property("thesis.comparison.password")
    String getPassword();
}
