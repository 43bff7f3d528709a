package com.telsaria.thesis.portal.reminder.ws;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointInterceptor;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpServletConnection;

/**
 * Logs the remote host, port and address of every incoming web service request at info level and
 * never blocks processing. handleRequest, handleResponse and handleFault all return true so the
 * interceptor chain and endpoint always continue, and afterCompletion does nothing.
 */
public class GetRequestInfoInterceptor implements EndpointInterceptor {

    protected transient Log log = LogFactory.getLog(getClass());

    @Override
    public boolean handleRequest(MessageContext messageContext, Object endpoint) throws Exception {
        TransportContext context = TransportContextHolder.getTransportContext();
        // The cast requires an HTTP servlet transport; any other connection type throws
        // ClassCastException before the endpoint runs.
        HttpServletConnection conn = (HttpServletConnection) context.getConnection();
        HttpServletRequest req = conn.getHttpServletRequest();
        String host = req.getRemoteHost();
        Integer port = req.getRemotePort();
        String addr = req.getRemoteAddr();
        log.info("Request host: " + host + " port: " + port.toString() + " addr: " + addr);
        return true;
    }

    @Override
    public boolean handleResponse(MessageContext messageContext, Object endpoint) throws Exception {
        return true;
    }

    @Override
    public boolean handleFault(MessageContext messageContext, Object endpoint) throws Exception {
        return true;
    }

    @Override
    public void afterCompletion(MessageContext messageContext, Object endpoint, Exception ex) {
    }
}
