/*
 * Answers the portal's question of which authentication to use, in the portal integration
 * namespace. It reuses the reminder endpoint base but supplies its own logger and namespace. The
 * answer depends only on the web auth configuration; the request content is not read.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Возвращает способ доступа, находит его по платформенной настройке на внешнюю аутентификацию
 */
public class GetAuthTypeEndpoint extends com.telsaria.thesis.portal.reminder.ws.GetAuthTypeEndpoint {

    /**
     * initLog and initNsUri supply the log and nsUri fields that invokeInternal uses.
     */
    @Override
    protected Log initLog() {
        return LogFactory.getLog(GetAuthTypeEndpoint.class);
    }

    @Override
    protected String initNsUri() {
        return AbstractPortalEndpoint.SCHEMA_URI;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Element element = responseDocument.addElement("GetAuthTypeResponse", nsUri);
            Configuration configuration = AppBeans.get(Configuration.class);
            TsWebAuthConfig tsWebAuthConfig = configuration.getConfig(TsWebAuthConfig.class);
            // External authentication enabled gives "AD"; disabled gives "STD".
            String authType = tsWebAuthConfig.getExternalAuthentication() ?
                    "AD" : "STD";
            element.addElement("authType").setText(authType);
            return element;
        } catch (Exception e) {
            // The error is logged with the endpoint's class name and rethrown, so the web service
            // layer still sees the failure.
            log.error(String.format("%s: %s", getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        }
    }
}
