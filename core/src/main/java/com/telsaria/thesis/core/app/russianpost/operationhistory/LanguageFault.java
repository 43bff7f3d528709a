/*
 * Turns the language SOAP fault into a checked exception; the fault's LanguageFaultReason text is
 * kept in faultInfo, set once by either constructor and read back through getFaultInfo, as JAX-WS
 * expects of a WebFault class.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory;

import javax.xml.ws.WebFault;

/**
 * The service does not know the language of the request.
 */
@WebFault(name = "LanguageFaultReason", targetNamespace = "http://russianpost.org/operationhistory/data")
public class LanguageFault extends Exception {

    private static final long serialVersionUID = 1L;

    private final String faultInfo;

    public LanguageFault(String message, String faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public LanguageFault(String message, String faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public String getFaultInfo() {
        return faultInfo;
    }
}
