/*
 * Sends a non-blank log message with its timestamp to every server listed in the comma-separated
 * cuba.connectionUrlList property. Each server gets an HTTP POST to its /collectLog endpoint, with
 * the date and the log as query parameters. The bean exists only when cuba.testMode is true. A
 * failure for one server is logged and does not stop delivery to the rest.
 */
package com.telsaria.thesis.core.testmode;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.ConditionalOnAppProperty;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.springframework.stereotype.Component;

@Component(RemoteCollectionApiImpl.NAME)
@ConditionalOnAppProperty(property = "cuba.testMode", value = "true")
public class RemoteCollectionApiImpl implements LogCollectionApi {

    public static final String NAME = "thesis_RemoteCollectionApiImpl";

    private static final Log LOG = LogFactory.getLog(RemoteCollectionApiImpl.class);

    /**
     * Synchronized, so concurrent callers are serialized and each message reaches all servers
     * before the next one starts.
     */
    @Override
    public synchronized void collectLog(Date date, String log) {
        if (StringUtils.isBlank(log)) {
            return;
        }
        // Without the property there is nowhere to send to, so the message is dropped.
        String connectionUrlList = AppContext.getProperty("cuba.connectionUrlList");
        if (connectionUrlList == null) {
            return;
        }
        // Two comma-separated entries give two requests, sent one after the other.
        String[] connectionUrls = connectionUrlList.split(",");
        for (String url : connectionUrls) {
            // The date is rendered by Instant.toString as an ISO-8601 UTC instant. Only the log
            // text is URL-encoded.
            HttpPost method = new HttpPost(String.format(url + "/collectLog?date=%s&log=%s", date.toInstant().toString(), encodeParam(log)));
            // A fresh connection manager and client are built for each URL, and try-with-resources
            // closes both after the single request.
            try (BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager()) {
                try (CloseableHttpClient client = HttpClientBuilder.create().setConnectionTimeToLive(1L, TimeUnit.SECONDS).setConnectionManager(manager).build();
                     CloseableHttpResponse response = client.execute(method)) {
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        // A non-200 answer is only logged, not retried. The error logged here is
                        // not collected again, because the appender suspends collection on this
                        // thread while sending.
                        LOG.error("Remote log collection bad status: " + response.getStatusLine());
                    }
                }
            } catch (IOException e) {
                // Connection and I/O failures are logged and the loop moves on to the next URL.
                LOG.error(e.getMessage(), e);
            }
        }
    }

    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
