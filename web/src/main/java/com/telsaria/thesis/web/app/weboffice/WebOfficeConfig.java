/*
 * Declares application-sourced settings for the office viewer server: an on/off switch that
 * defaults to false, the server base URL, its discovery location, and the portal URL prefix to
 * which file ids are appended.
 */
package com.telsaria.thesis.web.app.weboffice;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;

@Source(type = SourceType.APP)
public interface WebOfficeConfig extends Config {

    @Property("thesis.officeserver.enable")
    @DefaultBoolean(false)
    boolean getOfficeServerEnable();

    /**
     * A type path is joined directly to this value, so it must end with a separator.
     */
    @Property("thesis.officeserver.url")
    @Default("http://officeserver/")
    String getOfficeServerUrl();

    @Property("thesis.officeserver.hosting")
    @Default("http://officeserver/hosting/discovery")
    String getOfficeServerHosting();

    @Property("thesis.officeserver.localPortalUrl")
    @Default("http://localhost:8080/app-portal/wopi/files/")
    String getLocalPortalUrl();
}
