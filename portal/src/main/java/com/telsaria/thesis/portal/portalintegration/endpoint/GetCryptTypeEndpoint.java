/*
 * Reports which password hashing the server uses, as cryptType in the portal integration
 * namespace. The value comes from the cuba.passwordEncryptionModule application property, and the
 * request body is ignored.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint;

import com.telsaria.cuba.core.sys.AppContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Возвращает тип алгоритма шифрования паролей
 */
public class GetCryptTypeEndpoint extends com.telsaria.thesis.portal.reminder.ws.GetCryptTypeEndpoint {

    @Override
    protected Log initLog() {
        return LogFactory.getLog(GetCryptTypeEndpoint.class);
    }

    @Override
    protected String initNsUri() {
        return AbstractPortalEndpoint.SCHEMA_URI;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Element element = responseDocument.addElement("GetCryptTypeResponse", nsUri);
            String encryptionModule = AppContext.getProperty("cuba.passwordEncryptionModule");
            // Any module name containing "Sha1" (case-sensitive) maps to "SHA"; every other value
            // maps to "MD5".
            String cryptType = encryptionModule.contains("Sha1") ? "SHA" : "MD5";
            element.addElement("cryptType").setText(cryptType);
            return element;
        } catch (Exception e) {
            // Any failure, including one while reading the property, is logged with the class name
            // and rethrown.
            log.error(String.format("%s: %s", getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        }
    }
}
