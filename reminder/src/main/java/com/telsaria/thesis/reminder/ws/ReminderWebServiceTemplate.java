/*
 * Wraps Spring's WebServiceTemplate with a fail-fast circuit. Once a send fails with a
 * host-connect or interrupted-I/O cause, serverUnavailable is set and later sends throw at once.
 * Meanwhile a background thread probes the server with echo until two probes in a row succeed.
 * echo marks its own thread through a thread-local flag, so its calls skip the fail-fast check.
 * Server errors are rethrown with the value of an exception header appended when the connection is
 * HTTP Components based.
 */
package com.telsaria.thesis.reminder.ws;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.JAXBElement;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.HttpHostConnectException;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.WebServiceIOException;
import org.springframework.ws.client.WebServiceTransportException;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceMessageExtractor;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.http.HttpComponentsConnection;

public class ReminderWebServiceTemplate extends WebServiceTemplate {

    /**
     * Pause in seconds between failed availability probes, applied through TimeUnit.SECONDS in the
     * monitor loop.
     */
    private static final long UNAVAILABILITY_CHECK_TIMEOUT = 5; //seconds

    /**
     * Per-thread marker that is TRUE only inside echo; while set, sendAndReceive neither fails
     * fast nor records unavailability.
     */
    private static final ThreadLocal<Boolean> IGNORE_SERVER_UNAVAILABILITY = new ThreadLocal<Boolean>();

    private final ReminderWSClient reminderWSClient;

    /**
     * Shared across threads; it is set by a connect or interrupt failure and cleared by the probe
     * thread or by resetServerState.
     */
    private final AtomicBoolean serverUnavailable = new AtomicBoolean(false);

    /**
     * Set true once the first non-echo send that reaches the server call returns or throws;
     * nothing resets it.
     */
    private final AtomicBoolean atLeastOneRequestFinished = new AtomicBoolean(false);

    public ReminderWebServiceTemplate(WebServiceMessageFactory messageFactory, ReminderWSClient reminderWSClient) {
        super(messageFactory);
        this.reminderWSClient = reminderWSClient;
    }

    public void resetServerState() {
        serverUnavailable.set(false);
    }

    public String echo(String message) {
        // Saves the previous flag value and restores it in finally, so a nested call leaves the
        // caller's setting intact.
        Boolean oldIgnoreUnavailability = IGNORE_SERVER_UNAVAILABILITY.get();
        IGNORE_SERVER_UNAVAILABILITY.set(Boolean.TRUE);

        try {
            JAXBElement<String> request = reminderWSClient.objectFactory.createEchoRequest(message);
            request.setValue(message);
            request.setNil(false);

            // Points the default URI at the client's service URL on every call;
            // marshalSendAndReceive sends to that URI, which routes back through the overridden
            // sendAndReceive.
            setDefaultUri(reminderWSClient.serviceUrl);

            return (String) ((JAXBElement) super.marshalSendAndReceive(request)).getValue();
        } finally {
            IGNORE_SERVER_UNAVAILABILITY.set(oldIgnoreUnavailability);
        }
    }

    @Override
    public <T> T sendAndReceive(String uriString, WebServiceMessageCallback requestCallback,
                                WebServiceMessageExtractor<T> responseExtractor) {
        if (Boolean.TRUE.equals(IGNORE_SERVER_UNAVAILABILITY.get())) {
            return super.sendAndReceive(uriString, requestCallback, responseExtractor);
        }

        if (serverUnavailable.get()) {
            throw new WebServiceIOException("Server unavailable");
        }

        try {
            return super.sendAndReceive(uriString, requestCallback, responseExtractor);
        } catch (WebServiceIOException e) {
            // Only a refused connection or an interrupted I/O cause, such as a socket timeout,
            // opens the circuit; other I/O errors are rethrown without changing state.
            if (e.getCause() instanceof HttpHostConnectException || e.getCause() instanceof InterruptedIOException) {
                serverUnavailable.set(true);
                // Several threads failing at once may each start a monitor; all of them stop once
                // the flag is cleared.
                monitorServerAvailability();
            }
            throw e;
        } finally {
            atLeastOneRequestFinished.set(true);
        }
    }

    @Override
    protected Object handleError(WebServiceConnection connection, WebServiceMessage request) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Received error for request [" + request + "]");
        }
        String errorMessage = connection.getErrorMessage();

        // Example: an error message "Internal Server Error" with header value "NPE" becomes
        // "Internal Server Error. NPE"; a blank or missing header leaves the message unchanged.
        String exceptionMsgFromServer = getExceptionMsgFromServer(connection);
        if (StringUtils.isNotBlank(exceptionMsgFromServer)) {
            errorMessage = errorMessage + ". " + exceptionMsgFromServer;
        }
        throw new WebServiceTransportException(errorMessage);
    }

    protected String getExceptionMsgFromServer(WebServiceConnection connection) {
        if (connection instanceof HttpComponentsConnection) {
            HttpResponse response = ((HttpComponentsConnection) connection).getHttpResponse();
            // Only the first occurrence of the header is read; any other connection type yields
            // null.
            final Header exceptionMsgHeader = response.getFirstHeader("X-Jespa-Exception-Message");
            if (exceptionMsgHeader != null)
                return exceptionMsgHeader.getValue();
        }
        return null;
    }

    private void monitorServerAvailability() {
        new Thread() {
            @Override
            public void run() {
                while (serverUnavailable.get()) {
                    try {
                        // Two successful echoes in a row are needed before the flag clears; a
                        // WebServiceIOException restarts the pair after a five-second sleep.
                        echo("checkAvailability");
                        echo("checkAvailability");

                        serverUnavailable.set(false);
                    } catch (WebServiceIOException ignore) {
                        try {
                            TimeUnit.SECONDS.sleep(UNAVAILABILITY_CHECK_TIMEOUT);
                        } catch (InterruptedException ignored) {}
                    }
                }
            }
        }.start();
    }

    public boolean atLeastOneRequestFinished() {
        return atLeastOneRequestFinished.get();
    }
}
