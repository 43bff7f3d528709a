/*
 * Carries the authorization SOAP fault of the operation history service as a checked exception:
 * JAX-WS passes the message to Exception and the text of the AuthorizationFaultReason detail
 * element to faultInfo, which getFaultInfo returns unchanged.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory;

import javax.xml.ws.WebFault;

/**
 * The service refused the login and password of the request.
 */
@WebFault(name = "AuthorizationFaultReason", targetNamespace = "http://russianpost.org/operationhistory/data")
public class AuthorizationFault extends Exception {

    private static final long serialVersionUID = 1L;

    private final String faultInfo;

    public AuthorizationFault(String message, String faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public AuthorizationFault(String message, String faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public String getFaultInfo() {
        return faultInfo;
    }
}
