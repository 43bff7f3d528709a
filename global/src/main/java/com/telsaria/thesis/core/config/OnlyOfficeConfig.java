/*
 * Exposes the document-server integration settings as read-only typed getters, each bound by
 * @Property to a key under thesis.onlyOffice and read from the APP source named on the interface.
 * No setters are declared, so values come only from that source. Outgoing and incoming connections
 * each get a matching trio of secret, header name and secured flag.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultString;

@Source(type = SourceType.APP)
public interface OnlyOfficeConfig extends Config {

    @Property("thesis.onlyOffice.enable")
    @DefaultBoolean(false)
    boolean getIntegrationEnable();

    /**
     * The four URL getters carry no default annotation, unlike the flags and header names, so an
     * unset key gets no fallback value from this interface.
     */
    @Property("thesis.onlyOffice.documentServer.url")
    String getDocumentServerUrl();

    @Property("thesis.onlyOffice.documentServer.api.url")
    String getDocumentServerApiUrl();

    @Property("thesis.onlyOffice.documentServer.command.url")
    String getDocumentServerCommandServiceUrl();

    @Property("thesis.onlyOffice.documentServer.convert.url")
    String getDocumentServerConvertServiceUrl();

    @Property("thesis.onlyOffice.security.connection.out.secret")
    String getConnectionOutSecretKey();

    @Property("thesis.onlyOffice.security.connection.out.header")
    @DefaultString("Authorization")
    String getConnectionOutTokenHeaderName();

    @Property("thesis.onlyOffice.security.connection.out.secured")
    @DefaultBoolean(false)
    boolean getConnectionOutSecured();

    @Property("thesis.onlyOffice.security.connection.in.secret")
    String getConnectionInSecretKey();

    @Property("thesis.onlyOffice.security.connection.in.header")
    @DefaultString("Authorization")
    String getConnectionInTokenHeaderName();

    @Property("thesis.onlyOffice.security.connection.in.secured")
    @DefaultBoolean(false)
    boolean getConnectionInSecured();
}
