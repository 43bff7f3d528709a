/*
 * Sets the portal publish state of a document: docId and portalPublishState are read from the
 * request and passed to the portal integration service, and an ok element is returned.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.core.enums.PortalPublishState;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class UpdatePortalPublishStateEndpoint extends AbstractPortalEndpoint {

    @Override
    protected Element processRequest(Element requestElement, Document responseDocument, Map<String, Object> preProcessResult) throws Exception {
        // A missing docId or portalPublishState element yields null from element(), so getText
        // throws.
        Element docIdEl = requestElement.element("docId");
        String docId = docIdEl.getText();

        Element portalPublishStateEl = requestElement.element("portalPublishState");
        String portalPublishState = portalPublishStateEl.getText();

        PortalIntegrationService portalIntegrationService = AppBeans.get("ts_PortalIntegrationService");
        // valueOf needs the exact, case-sensitive constant name; any other text throws
        // IllegalArgumentException before the service is called, so nothing is updated.
        portalIntegrationService.updatePortalPublishState(UuidProvider.fromString(docId), PortalPublishState.valueOf(portalPublishState));

        Element updateDocStatusResponse = responseDocument.addElement("UpdatePortalPublishStateResponse", SCHEMA_URI);
        updateDocStatusResponse.addElement("response", SCHEMA_URI).setText("ok");

        return updateDocStatusResponse;
    }
}
