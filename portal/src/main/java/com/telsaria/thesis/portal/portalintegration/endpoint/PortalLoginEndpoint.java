/*
 * Login endpoint for the portal. It keeps the parent login flow, but its pre-processing returns a
 * map with doDecryption false and fromPortalLogin true instead of the parent's default.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint;

import com.telsaria.thesis.portal.ws.LoginEndpoint;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class PortalLoginEndpoint extends LoginEndpoint {

    @Override
    protected Map<String, Object> preProcessRequest(Element requestElement, Document responseDocument) throws Exception {
        Map<String, Object> result = new HashMap<>(1);
        result.put("doDecryption", Boolean.FALSE);
        result.put("fromPortalLogin", Boolean.TRUE);
        return result;
    }

}
