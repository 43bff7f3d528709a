/*
 * Starts registration of a document uploaded from the portal and answers with its details.
 * preProcessRequest tries to substitute the user named in the request and records in a map whether
 * that succeeded. processRequest reads four child elements, has the portal integration service
 * create the document and start its registration, then builds a response with the document's id,
 * number, description and URL. The substitution flag from the map decides which kind of URL is
 * produced, so processRequest depends on the map that preProcessRequest returns.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.core.app.UrlService;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.portal.app.ReminderWorkerBean;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class StartRegistrationEndpoint extends AbstractPortalEndpoint {

    /**
     * Map key for a Boolean that is TRUE when substituteUser finished without throwing, and FALSE
     * when it threw anything other than LoginException.
     */
    protected static final String USER_SUBSTITUTION = "substitution";

    @Override
    protected Map<String, Object> preProcessRequest(Element requestElement, Document responseDocument) throws Exception {
        Map<String, Object> preProcessResult = new HashMap<>();

        try {
            substituteUser(requestElement);
            preProcessResult.put(USER_SUBSTITUTION, Boolean.TRUE);
        }
        // a login error is passed on, any other failure only leaves the user unsubstituted
        catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            preProcessResult.put(USER_SUBSTITUTION, Boolean.FALSE);
            logger.debug("User was not substituted for uploading document from portal. " +
                    e.getMessage());
        }

        return preProcessResult;
    }

    @Override
    protected Element processRequest(Element requestElement, Document responseDocument, Map<String, Object> preProcessResult) throws Exception {
        // Each of these four elements is required: dom4j returns null for a missing child, so
        // getText would throw before the service is called.
        Element portalAuthorNameEl = requestElement.element("portalAuthorName");
        String portalAuthorName = portalAuthorNameEl.getText();

        Element portalAuthorEmailEl = requestElement.element("portalAuthorEmail");
        String portalAuthorEmail = portalAuthorEmailEl.getText();

        Element fileDescriptorIdEl = requestElement.element("fileDescriptorId");
        String fileDescriptorId = fileDescriptorIdEl.getText();

        Element subjectEl = requestElement.element("subject");
        String subject = subjectEl.getText();

        PortalIntegrationService portalIntegrationService = AppBeans.get("ts_PortalIntegrationService");
        SimpleDoc doc = portalIntegrationService.createDocAndStartRegistration(portalAuthorName, portalAuthorEmail,
                UuidProvider.fromString(fileDescriptorId), subject);

        Element response = responseDocument.addElement("StartRegistrationResponse", SCHEMA_URI);
        response.addElement("docId", SCHEMA_URI).setText(doc.getId().toString());
        // The flag is unboxed when it is passed to generateSimpleDocUrl, so the map must hold this
        // key.
        Boolean createPrivateUrl = (Boolean)preProcessResult.get(USER_SUBSTITUTION);
        response.addElement("docNumber", SCHEMA_URI).setText(doc.getNumber());
        response.addElement("docDescription", SCHEMA_URI).setText(doc.getDescription());
        String url = generateSimpleDocUrl(doc, createPrivateUrl);
        response.addElement("docUrl", SCHEMA_URI).setText(url);

        return response;
    }

    /**
     * With a substituted user the URL comes from ReminderWorkerBean; otherwise it is built from
     * the configured web app URL and the document's editor long URL.
     */
    private String generateSimpleDocUrl(SimpleDoc doc, boolean createPrivateURL) {
        String url;
        if (createPrivateURL) {
            url = AppBeans.get(ReminderWorkerBean.class).makeUrl(doc);
        } else {
            Configuration configuration = AppBeans.get(Configuration.class);
            GlobalConfig gc = configuration.getConfig(GlobalConfig.class);
            UrlService urlService = AppBeans.get(UrlService.class);
            url = urlService.generateUrlByNumerator(gc.getWebAppUrl(), urlService.getEditorLongUrl(doc, false));
        }
        return url;
    }
}
