package com.telsaria.thesis.portal.appintegration;

import com.telsaria.thesis.portal.reminder.ws.Authentication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

/**
 * Abstract class for all endpoint components intended to accept requests from
 * other applications
 */
public abstract class AbstractAppIntegrationEndpoint extends AbstractDom4jPayloadEndpoint {
    /**
     * Created from getClass(), so log entries carry the concrete endpoint's name.
     */
    protected Log log = LogFactory.getLog(getClass());

    public static String SCHEMA = "http://www.telsaria.com/schema/thesis/appintegration";

    /**
     * Generic method for all request handlers including security checks and logging
     * @param requestElement XML element to process
     * @param responseDocument XML document to add response XML to
     * @return XML Response
     * @throws Exception In case of errors
     */
    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            // Authentication runs first, so processRequest is never reached for a request that
            // fails it.
            Authentication.authenticate(requestElement);
            return processRequest(requestElement, responseDocument);
        } catch (Exception e) {
            // The failure is logged with the endpoint's class name and then rethrown, so Spring-WS
            // still returns a fault.
            log.error((String.format("%s: %s", getClass().getSimpleName(), e.getMessage())), e);
            throw e;
        } finally {
            // Runs on success and failure alike, so authentication state never outlives this
            // request.
            Authentication.forget();
        }
    }

    /**
     * Override this to implement request processing logic
     * @param requestElement XML element to process
     * @param responseDocument XML document to add response XML to
     * @return XML Response
     * @throws Exception In case of errors
     */
    protected abstract Element processRequest(Element requestElement, Document responseDocument) throws Exception;

}
