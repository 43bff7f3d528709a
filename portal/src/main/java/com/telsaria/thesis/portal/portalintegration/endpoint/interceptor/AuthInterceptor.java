/*
 * Guards portal integration web service calls. For any endpoint whose class is not in the
 * configured exclusion list, handleRequest converts the request payload to a dom4j tree and
 * demands a sessionId child. It then authenticates from the request element and requires the
 * portal integration service to exist and report integration as enabled, throwing an exception on
 * each failure. Excluded endpoints and a null endpoint pass without these checks.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint.interceptor;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.portal.portalintegration.exception.PortalIntegrationDisabledException;
import com.telsaria.thesis.portal.portalintegration.exception.SessionNotFoundException;
import com.telsaria.thesis.portal.reminder.ws.Authentication;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointInterceptor;
import org.springframework.ws.server.endpoint.PayloadEndpoint;
import org.springframework.xml.transform.TransformerObjectSupport;

public class AuthInterceptor extends TransformerObjectSupport implements EndpointInterceptor {

    /**
     * Entries are matched by exact class through getClass, so a subclass of a listed endpoint is
     * still checked. The list must be set through the setter before the first request, since
     * handleRequest reads it without a null check.
     */
    protected List<Class<? extends PayloadEndpoint>> authInterceptorExcludedEndpoints;

    @Override
    public boolean handleRequest(MessageContext messageContext, Object endpoint) throws Exception {
        if (null != endpoint && !authInterceptorExcludedEndpoints.contains(endpoint.getClass())) {
            Element requestElement = null;
            if (messageContext.getRequest() != null) {
                DocumentResult dom4jResult = new DocumentResult();
                transform(messageContext.getRequest().getPayloadSource(), dom4jResult);
                requestElement = dom4jResult.getDocument().getRootElement();
            }

            if (requestElement == null || requestElement.element("sessionId") == null) {
                throw new SessionNotFoundException("This request must contain session UID");
            }

            // Authentication is attempted before the enabled check, so any exception it throws is
            // raised before the disabled error.
            Authentication.authenticate(requestElement);
            PortalIntegrationService portalIntegrationService = AppBeans.get("ts_PortalIntegrationService");

            if (null == portalIntegrationService || !portalIntegrationService.getIntegrationEnabled()) {
                throw new PortalIntegrationDisabledException("Portal Integration is disabled");
            }
        }
        // Rejections are signalled by exceptions, never by returning false.
        return true;
    }

    @Override
    public boolean handleResponse(MessageContext messageContext, Object endpoint) throws Exception {
        if (null != endpoint && authInterceptorExcludedEndpoints.contains(endpoint.getClass())) {
            Authentication.forget();
        }
        return true;
    }

    @Override
    public boolean handleFault(MessageContext messageContext, Object endpoint) throws Exception {
        return false;
    }

    @Override
    public void afterCompletion(MessageContext messageContext, Object endpoint, Exception ex) {
        // do nothing
    }

    public void setAuthInterceptorExcludedEndpoints(List<Class<? extends PayloadEndpoint>> authInterceptorExcludedEndpoints) {
        this.authInterceptorExcludedEndpoints = authInterceptorExcludedEndpoints;
    }
}
