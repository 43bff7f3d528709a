/*
 * Answers an export request by fetching the export changes set element from the integration
 * service bean. It nests that element under an ExportChangesSetResponse root in the shared schema
 * namespace and ignores the request content.
 */
package com.telsaria.thesis.portal.appintegration;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.AppIntegrationService;

import org.dom4j.Document;
import org.dom4j.Element;

public class ExportChangesSetEndpoint extends AbstractAppIntegrationEndpoint {
    @Override
    protected Element processRequest(Element requestElement, Document responseDocument) throws Exception {
        AppIntegrationService service = AppBeans.get("ts_AppIntegrationService");

        Element exportChangeSet = service.getExportChangesSet();

        Element exportChangesSetResponse = responseDocument.addElement("ExportChangesSetResponse", SCHEMA);
        exportChangesSetResponse.add(exportChangeSet);
        return exportChangesSetResponse;
    }
}
