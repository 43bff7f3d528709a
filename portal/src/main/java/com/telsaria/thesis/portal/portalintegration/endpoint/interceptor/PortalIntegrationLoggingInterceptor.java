/*
 * Sends Spring WS payload log messages to this class's own SLF4J logger at debug level, and only
 * when that logger has debug enabled.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint.interceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ws.server.endpoint.interceptor.PayloadLoggingInterceptor;

public class PortalIntegrationLoggingInterceptor extends PayloadLoggingInterceptor {

    protected transient Logger logger = LoggerFactory.getLogger(PortalIntegrationLoggingInterceptor.class);

    @Override
    protected boolean isLogEnabled() {
        return logger.isDebugEnabled();
    }

    /**
     * Ignored, so a configured logger name cannot replace the logger above.
     */
    @Override
    public void setLoggerName(String loggerName) {
        // do nothing
    }

    @Override
    protected void logMessage(String message) {
        logger.debug(message);
    }
}
