/*
 * Reports the configured maximum upload size in megabytes to the reminder client. It does not use
 * the request's authentication; instead it opens a system session with the trusted client password
 * from TsWebAuthConfig and reads ClientConfig inside that session's security context. The number
 * is written as the response element's text, and any failure is logged and rethrown.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.app.TrustedClientService;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class GetMaxFileSizeEndpoint extends AbstractDom4jPayloadEndpoint {

    private Log log = LogFactory.getLog(GetMaxFileSizeEndpoint.class);

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Element element = responseDocument.addElement("GetMaxFileSizeResponse", "http://www.telsaria.com/schema/thesis/reminder");
            TrustedClientService trustedClientService = AppBeans.get(TrustedClientService.class);
            String trustedClientPassword = AppBeans.get(Configuration.class).getConfig(TsWebAuthConfig.class).getTrustedClientPassword();
            // The system session supplies the security context the client configuration is read
            // under, so no client credentials are needed for this call.
            UserSession userSession = trustedClientService.getSystemSession(trustedClientPassword);
            
            AppContext.withSecurityContext(new SecurityContext(userSession), () -> {
                // Set in security context
                ClientConfig uiConfig = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
                // Concatenation with an empty string turns the numeric limit into plain decimal
                // text.
                element.setText(uiConfig.getMaxUploadSizeMb() + "");
            });

            return element;
        } catch (Exception e) {
            log.error(String.format("%s: %s", this.getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        }
    }
}
