/*
 * Each call obtains a port from getPort and forwards the request and header to it unchanged, so
 * the service's faults reach the caller as declared. The port is built from the bundled WSDL once
 * and reused until the configured address changes. A change of the property therefore applies to
 * the next call without a restart.
 */
package com.telsaria.thesis.core.app.russianpost;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.russianpost.operationhistory.AuthorizationFault;
import com.telsaria.thesis.core.app.russianpost.operationhistory.LanguageFault;
import com.telsaria.thesis.core.app.russianpost.operationhistory.OperationHistoryFault;
import com.telsaria.thesis.core.app.russianpost.operationhistory.OperationHistoryInterface;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.AuthorizationHeader;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.OperationHistoryData;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.OperationHistoryRequest;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * The post's operation history (tracking) service called over SOAP 1.2 (JAX-WS, its operation described by {@code OperationHistory.wsdl}) at the application property
 * {@code thesis.russianPost.url}, read at each call.
 */
@Component("thesis_RussianPostOperationHistory")
public class RussianPostOperationHistoryClient implements OperationHistoryInterface {

    protected static final String NAMESPACE = "http://russianpost.org/operationhistory";
    protected static final int TIMEOUT_MS = 60000;

    /**
     * Both fields are written only inside the synchronized getPort; volatile makes their latest
     * values visible to other threads.
     */
    protected volatile OperationHistoryInterface port;
    protected volatile String portUrl;

    @Override
    public OperationHistoryData getOperationHistory(OperationHistoryRequest operationHistoryRequest,
                                                    AuthorizationHeader authorizationHeader)
            throws AuthorizationFault, LanguageFault, OperationHistoryFault {
        return getPort().getOperationHistory(operationHistoryRequest, authorizationHeader);
    }

    /**
     * Synchronized so that threads seeing a new address build only one port between them.
     */
    protected synchronized OperationHistoryInterface getPort() {
        String url = AppContext.getProperty("thesis.russianPost.url");
        if (StringUtils.isBlank(url)) {
            // Checked on every call, so a blank or missing property fails each request with this
            // exception instead of reusing an older port.
            throw new IllegalStateException("No address of the post's tracking service (thesis.russianPost.url)");
        }
        // For example, after the property changes from one address to another, the first call
        // rebuilds the port and the old one is dropped.
        if (port == null || !url.equals(portUrl)) {
            // Creating the Service reads the WSDL resource, which is why the result is cached; the
            // connect and request timeouts are both sixty seconds, set under keys of the JAX-WS
            // reference implementation.
            OperationHistoryInterface newPort = Service.create(
                    OperationHistoryInterface.class.getResource("OperationHistory.wsdl"),
                    new QName(NAMESPACE, "OperationHistory12Service"))
                    .getPort(new QName(NAMESPACE, "OperationHistory12Port"), OperationHistoryInterface.class);
            ((BindingProvider) newPort).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
            ((BindingProvider) newPort).getRequestContext().put("com.sun.xml.ws.connect.timeout", TIMEOUT_MS);
            ((BindingProvider) newPort).getRequestContext().put("com.sun.xml.ws.request.timeout", TIMEOUT_MS);
            // The fields are assigned only once the new port is fully configured, so no caller
            // gets a port without its address and timeouts.
            port = newPort;
            portUrl = url;
        }
        return port;
    }
}
