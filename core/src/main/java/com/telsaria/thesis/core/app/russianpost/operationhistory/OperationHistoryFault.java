/*
 * Checked exception that JAX-WS throws for the service's OperationHistoryFaultReason fault: the
 * message goes to Exception, the detail text is kept final in faultInfo for getFaultInfo, and the
 * three-argument constructor also keeps the underlying cause.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory;

import javax.xml.ws.WebFault;

/**
 * The service could not give the history of the item.
 */
@WebFault(name = "OperationHistoryFaultReason", targetNamespace = "http://russianpost.org/operationhistory/data")
public class OperationHistoryFault extends Exception {

    private static final long serialVersionUID = 1L;

    private final String faultInfo;

    public OperationHistoryFault(String message, String faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public OperationHistoryFault(String message, String faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public String getFaultInfo() {
        return faultInfo;
    }
}
