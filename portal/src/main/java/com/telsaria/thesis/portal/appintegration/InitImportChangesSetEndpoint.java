/*
 * Sends the request's changesSet child to the integration service's initial import step and nests
 * the returned element in an InitImportChangesSetResponse root. The service runs before any
 * response element is created.
 */
package com.telsaria.thesis.portal.appintegration;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.AppIntegrationService;

import org.dom4j.Document;
import org.dom4j.Element;

public class InitImportChangesSetEndpoint extends AbstractAppIntegrationEndpoint {
    @Override
    protected Element processRequest(Element requestElement, Document responseDocument) throws Exception {
        AppIntegrationService service = AppBeans.get("ts_AppIntegrationService");
        Element response = service.processInitImportChangesSet(requestElement.element("changesSet"));

        Element initImportChangesSetResponse = responseDocument.addElement("InitImportChangesSetResponse", SCHEMA);
        initImportChangesSetResponse.add(response);
        return initImportChangesSetResponse;
    }
}
