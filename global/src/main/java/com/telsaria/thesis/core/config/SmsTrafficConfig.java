/*
 * Provides the smstraffic keys from the APP source: a primary and an alternative URL, a login and
 * password, an originator name and an integer flag, each as a getter and setter pair. Every String
 * setting defaults to empty except the originator.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInt;

@Source(type = SourceType.APP)
public interface SmsTrafficConfig extends Config {

    @Default("")
    @Property("smstraffic.url")
    String getUrl();
    void setUrl(String url);

    /**
     * The getter returns a boxed Boolean while the setter takes a primitive boolean; the default
     * is true.
     */
    @DefaultBoolean(true)
    @Property("smstraffic.useAlternativeServer")
    Boolean getUseAlternativeServer();
    void setUseAlternativeServer(boolean useAlternativeServer);

    @Default("")
    @Property("smstraffic.urlAlternative")
    String getUrlAlternative();
    void setUrlAlternative(String urlAlternative);

    @Default("")
    @Property("smstraffic.login")
    String getLogin();
    void setLogin(String login);

    @Default("")
    @Property("smstraffic.password")
    String getPassword();
    void setPassword(String password);

    @Default("THESIS")
    @Property("smstraffic.originator")
    String getOriginator();
    void setOriginator(String originator);

    /**
     * Kept as an int defaulting to 1 rather than as a boolean.
     */
    @DefaultInt(1)
    @Property("smstraffic.wantSmsIds")
    int getWantSmsIds();
    void setWantSmsIds(int wantSmsIds);
}
