/*
 * Reports the password hashing scheme: "SHA" when the "cuba.passwordEncryptionModule" property
 * contains "Sha1", otherwise "MD5". No session is needed. As in GetAuthTypeEndpoint, the logger
 * and namespace come from overridable init methods.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.sys.AppContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class GetCryptTypeEndpoint extends AbstractDom4jPayloadEndpoint {
    protected Log log = initLog();
    protected String nsUri = initNsUri();

    protected String initNsUri() {
        return "http://www.telsaria.com/schema/thesis/reminder";
    }

    protected Log initLog() {
        return LogFactory.getLog(GetCryptTypeEndpoint.class);
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Element element = responseDocument.addElement("GetCryptTypeResponse", nsUri);
            String encryptionModule = AppContext.getProperty("cuba.passwordEncryptionModule");
            // The check is a case-sensitive substring test. A module name containing "Sha1" gives
            // "SHA", while one written with "SHA1" in capitals gives "MD5".
            element.setText(encryptionModule.contains("Sha1") ? "SHA" : "MD5");
            return element;
        } catch (Exception e) {
            log.error(String.format("%s: %s", getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        }
    }
}
