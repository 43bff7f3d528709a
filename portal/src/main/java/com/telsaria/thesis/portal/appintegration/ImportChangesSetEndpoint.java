/*
 * Sends the request's changesSet child to the integration service for import and wraps the
 * returned element in an ImportChangesSetResponse root.
 */
package com.telsaria.thesis.portal.appintegration;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.AppIntegrationService;

import org.dom4j.Document;
import org.dom4j.Element;

public class ImportChangesSetEndpoint extends AbstractAppIntegrationEndpoint {
    @Override
    protected Element processRequest(Element requestElement, Document responseDocument) throws Exception {
        AppIntegrationService service = AppBeans.get("ts_AppIntegrationService");

        Element importChangesSetResponse = responseDocument.addElement("ImportChangesSetResponse", SCHEMA);
        // If the changesSet child is missing, null is passed on. Any exception from the service is
        // logged and rethrown by the base class.
        Element response = service.processImportChangesSet(requestElement.element("changesSet"));
        importChangesSetResponse.add(response);
        return importChangesSetResponse;
    }
}
