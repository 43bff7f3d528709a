/*
 * Tells clients which login scheme to use: "AD" when TsWebAuthConfig reports external
 * authentication, otherwise "STD". No session is needed. The logger and namespace come from
 * overridable init methods called by field initializers, so a subclass can replace them.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class GetAuthTypeEndpoint extends AbstractDom4jPayloadEndpoint {
    protected Log log = initLog();
    /**
     * Field initializers run while the superclass part is being constructed, before a subclass's
     * own fields are set, so an override of initNsUri or initLog cannot rely on subclass fields.
     */
    protected String nsUri = initNsUri();

    protected String initNsUri() {
        return "http://www.telsaria.com/schema/thesis/reminder";
    }

    protected Log initLog() {
        return LogFactory.getLog(GetAuthTypeEndpoint.class);
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Element element = responseDocument.addElement("GetAuthTypeResponse", nsUri);
            Configuration configuration = AppBeans.get(Configuration.class);
            TsWebAuthConfig authConfig = configuration.getConfig(TsWebAuthConfig.class);
            // For example, with external authentication switched on, the response text is "AD".
            String authType = authConfig.getExternalAuthentication() ? "AD" : "STD";
            element.setText(authType);
            return element;
        } catch (Exception e) {
            log.error(String.format("%s: %s", getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        }
    }
}
