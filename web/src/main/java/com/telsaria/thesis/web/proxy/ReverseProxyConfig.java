package com.telsaria.thesis.web.proxy;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultString;

/**
 * Configuration parameters for ReverseProxy
 */
@Source(type = SourceType.APP)
public interface ReverseProxyConfig extends Config {
    /**
     * Turn on reverseProxy Auth. Disabled by default.
     */
    @DefaultBoolean(false)
    @Property("thesis.web.proxy.enable")
    boolean getReverseProxyAuthEnabled();

    /**
     * @return Reverse proxy server address, ip or host only
     */
    @Property("thesis.web.proxy.proxyServerAddress")
    String getProxyServerAddress();

    /**
     * @return Domain prefix put before logins that lack it (e.g. "DOMAIN\\")
     */
    @Property("thesis.web.proxy.domainAlias")
    @DefaultString("")
    String getDomainAlias();

    /**
     * @return Whether requests come through the reverse proxy (their addresses are rewritten)
     */
    @Property("thesis.web.proxy.useProxy")
    @DefaultBoolean(false)
    boolean getUseProxy();
}
