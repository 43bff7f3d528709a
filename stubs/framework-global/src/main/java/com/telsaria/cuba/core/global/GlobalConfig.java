/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultString;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Settings every tier shares. */
@Source(type = SourceType.APP)
public interface GlobalConfig extends Config {

    @Property("cuba.confDir")
    String getConfDir();

    @Property("cuba.tempDir")
    String getTempDir();

    @Property("cuba.logDir")
    String getLogDir();

    @Property("cuba.dataDir")
    String getDataDir();

    @Property("cuba.webHostName")
    @DefaultString("localhost")
    String getWebHostName();

    @Property("cuba.webPort")
    @DefaultString("8080")
    String getWebPort();

    @Property("cuba.webContextName")
    @DefaultString("app")
    String getWebContextName();

    @Property("cuba.testMode")
    @DefaultBoolean(false)
    boolean getTestMode();

    /** "cuba.availableLocales": "Caption|tag;Caption|tag" (default English). */
    @Property("cuba.availableLocales")
    @DefaultString("English|en")
    String getAvailableLocalesString();

    default Map<String, Locale> getAvailableLocales() {
        Map<String, Locale> result = new LinkedHashMap<>();
        for (String item : getAvailableLocalesString().split(";")) {
            int pos = item.indexOf('|');
            if (pos > 0) {
                result.put(item.substring(0, pos).trim(), Locale.forLanguageTag(item.substring(pos + 1).trim().replace('_', '-')));
            }
        }
        return result;
    }

    /** Whether the client tiers measure the performance of their screens (test runs). */
    @Property("cuba.performanceTestMode")
    @DefaultBoolean(false)
    boolean getPerformanceTestMode();

    /** Whether the login window offers the locales. */
    @Property("cuba.localeSelectVisible")
    @DefaultBoolean(true)
    boolean getLocaleSelectVisible();

    /** How long the remember-me cookies live, in seconds (30 days). */
    @Property("cuba.rememberMeExpirationTimeoutSec")
    @com.telsaria.cuba.core.config.defaults.DefaultInt(30 * 24 * 60 * 60)
    int getRememberMeExpirationTimeoutSec();

    /** URL of the web client, as links in notifications point at it. */
    @Property("cuba.webAppUrl")
    @DefaultString("http://localhost:8080/app")
    String getWebAppUrl();
}
