/*
 * Spring-WS message sender that picks a transport for each connection from the shared
 * ReminderWSClient configuration. With Windows login on, it installs an SSL socket factory for
 * https URLs and a JVM-wide cookie manager, then delegates to a plain
 * HttpUrlConnectionMessageSender. Otherwise it rewrites the URI through
 * WebHelper.addAnonymousParamToUrl and uses the inherited HttpComponents client. destroy shuts
 * down that client's connection manager when the bean is disposed.
 */
package com.telsaria.thesis.reminder.ws.common;

import com.telsaria.thesis.reminder.ws.ReminderWSClient;
import com.telsaria.thesis.reminder.ws.helpers.WebHelper;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.http.HttpComponentsMessageSender;
import org.springframework.ws.transport.http.HttpUrlConnectionMessageSender;

public class ReminderHttpMessageSender extends HttpComponentsMessageSender implements InitializingBean, DisposableBean {

    private static Logger log = Logger.getLogger(ReminderHttpMessageSender.class);

    /**
     * One instance is shared by all senders and threads, so cookies received from the server stay
     * available to later HttpURLConnection requests.
     */
    private static final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    @Override
    public WebServiceConnection createConnection(URI uri) throws IOException {

        WebServiceConnection connection;
        ReminderWSClient reminderWSClient = null;
        // If getInstance throws, the error is logged and passed on to the caller as an IOException.
        try {
            reminderWSClient = ReminderWSClient.getInstance();
        } catch (MalformedURLException e) {
            log.error(e.getMessage(), e);
            // MalformedURLException is already an IOException, so it is rethrown unchanged.
            throw e;
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
            throw new IOException(e);
        }

        if (reminderWSClient.getConfig().isUseWindowsLogin()) {
            if (reminderWSClient.getConfig().getUrlString().startsWith("https")) {
                // This sets the process-wide default, so every later HttpsURLConnection uses this
                // factory, not only this one.
                HttpsURLConnection.setDefaultSSLSocketFactory(WebHelper.getSSLContext().getSocketFactory());
            }
            //setting default CookieHandler
            // Installs a shared JVM-wide CookieHandler that accepts all cookies before the
            // connection object is created; it replaces any other handler already installed.
            if (CookieHandler.getDefault() != cookieManager) {
                CookieHandler.setDefault(cookieManager);
            }
            // A new sender is built on each call; its connections use HttpURLConnection, which
            // picks up the default cookie handler and SSL factory set above.
            HttpUrlConnectionMessageSender urlConnectionSender = new HttpUrlConnectionMessageSender();
            connection = urlConnectionSender.createConnection(uri);
        } else {
            uri = URI.create(WebHelper.addAnonymousParamToUrl(uri.toString(), reminderWSClient.getConfig(), false));
            connection = super.createConnection(uri);
        }
        return connection;
    }

    @Override
    public void destroy() throws Exception {
        getHttpClient().getConnectionManager().shutdown();
    }
}
