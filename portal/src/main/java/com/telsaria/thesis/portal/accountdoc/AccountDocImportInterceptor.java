/*
 * Gates web service calls on the licensing flag for legal document integration. A request fails
 * with a runtime exception when the flag is off. The flag is read again when the response is
 * handled, and that value becomes the result. Faults always continue, and completion does nothing.
 */
package com.telsaria.thesis.portal.accountdoc;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.LicensingService;

import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointInterceptor;

public class AccountDocImportInterceptor implements EndpointInterceptor {
    @Override
    public boolean handleRequest(MessageContext messageContext, Object endpoint) throws Exception {
        boolean legalDocIntegrationEnabled = AppBeans.get(LicensingService.class).getLegalDocIntegrationEnabled();
        if (!legalDocIntegrationEnabled) {
            // Throwing here, rather than returning false, ends the call with an error instead of
            // quietly skipping the endpoint.
            throw new RuntimeException("License required");
        }
        return true;
    }

    @Override
    public boolean handleResponse(MessageContext messageContext, Object endpoint) throws Exception {
        // The flag is read afresh, so if it turns off during the call, this returns false and
        // stops the rest of the response interceptor chain.
        return AppBeans.get(LicensingService.class).getLegalDocIntegrationEnabled(); 
    }

    @Override
    public boolean handleFault(MessageContext messageContext, Object endpoint) throws Exception {
        return true;
    }

    @Override
    public void afterCompletion(MessageContext messageContext, Object endpoint, Exception ex) {
    }
}
