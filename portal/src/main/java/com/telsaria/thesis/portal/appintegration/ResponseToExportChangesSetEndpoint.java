/*
 * Passes the request's responseToChangesSet child to the integration service. It then returns an
 * empty ResponseToExportChangesSetResponse root as the acknowledgement, carrying nothing from the
 * service call.
 */
package com.telsaria.thesis.portal.appintegration;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.AppIntegrationService;

import org.dom4j.Document;
import org.dom4j.Element;

public class ResponseToExportChangesSetEndpoint extends AbstractAppIntegrationEndpoint {
    @Override
    protected Element processRequest(Element requestElement, Document responseDocument) throws Exception {
        AppIntegrationService service = AppBeans.get("ts_AppIntegrationService");
        service.processResponseToExportChangesSet(requestElement.element("responseToChangesSet"));
        return responseDocument.addElement("ResponseToExportChangesSetResponse", SCHEMA);
    }
}
