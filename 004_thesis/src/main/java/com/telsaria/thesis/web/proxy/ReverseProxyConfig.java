package com.telsaria.thesis.web.proxy;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;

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
}
