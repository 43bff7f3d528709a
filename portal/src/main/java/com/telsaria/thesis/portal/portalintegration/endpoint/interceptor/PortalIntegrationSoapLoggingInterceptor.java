/*
 * Sends Spring WS SOAP envelope log messages to this class's own SLF4J logger at debug level,
 * logging only when that logger has debug enabled.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint.interceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ws.soap.server.endpoint.interceptor.SoapEnvelopeLoggingInterceptor;

public class PortalIntegrationSoapLoggingInterceptor extends SoapEnvelopeLoggingInterceptor {

    protected transient Logger logger = LoggerFactory.getLogger(PortalIntegrationSoapLoggingInterceptor.class);

    @Override
    protected boolean isLogEnabled() {
        return logger.isDebugEnabled();
    }

    /**
     * Ignored, so a configured logger name never replaces the logger above.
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
