/*
 * Sends two stored files to a remote comparison service over HTTP and returns the session id the
 * service assigns. compareFiles builds a fresh client per call from the injected URL, timeouts and
 * optional credentials, probes the URL with a HEAD request, then posts both files as one multipart
 * body. It parses the JSON reply into SessionResult. The client and both file streams are released
 * in every outcome.
 */
package com.telsaria.thesis.core.abbyy.comparison.http;

import com.google.gson.GsonBuilder;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.thesis.core.abbyy.auth.AbbyyCredentials;
import com.telsaria.thesis.core.abbyy.comparison.TezisComparisonConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Resource;
import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component(TezisComparisonHttpClient.NAME)
public class TezisComparisonHttpClient {

    public static final String NAME = "ts_TezisComparisonHttpClient";

    protected Log log = LogFactory.getLog(getClass());

    @Value("${thesis.comparison.http.url}")
    private String url;

    @Value("${thesis.comparison.connectionTimeout}")
    private int connectionTimeout;

    @Value("${thesis.comparison.socketTimeout}")
    private int socketTimeout;

    @Resource(name = "ts_AbbyyCredentials")
    private AbbyyCredentials credentials;

    @Inject
    protected TezisComparisonConfig tezisComparisonConfig;

    @Inject
    private FileStorageAPI fileStorage;

    /**
     * JSON target for the service reply; Gson fills sessionId from a body such as
     * {"sessionId":"<uuid>"}.
     */
    private class SessionResult {
        private UUID sessionId;

        public UUID getSessionId() {
            return sessionId;
        }

        public void setSessionId(UUID sessionId) {
            this.sessionId = sessionId;
        }
    }

    /**
     * Returns the session id string, or null when the service answers 401; other statuses of 400
     * or above, storage errors and I/O errors are rethrown as RuntimeException.
     */
    public String compareFiles(FileDescriptor original, FileDescriptor version) {

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(getConnectionTimeout())
                .setSocketTimeout(getSocketTimeout())
                .build();

        CredentialsProvider credentialsProvider = getCredentialsProvider();

        HttpClientBuilder builder = HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig);

        // With no credentials bean the provider is null, and the client is built without default
        // credentials.
        if (credentialsProvider != null) {
            builder.setDefaultCredentialsProvider(credentialsProvider);
        }

        HttpClient client = builder.build();

        InputStream originalInputStream = null;
        InputStream versionInputStream = null;

        try {
            //light head request
            HttpHead lightRequest = new HttpHead(getUrl());
            // BasicResponseHandler throws HttpResponseException for any status of 300 or above. As
            // an IOException it is wrapped by the catch below, so a failed probe stops the call
            // before either file stream is opened.
            client.execute(lightRequest, getResponseHandler());

            originalInputStream = fileStorage.openStream(original);
            versionInputStream = fileStorage.openStream(version);

            HttpPost request = new HttpPost(getUrl());

            // Part bodies use the URL-encoded file names, so "my doc.pdf" is sent as "my+doc.pdf".
            // The original stream is added first and the version second.
            HttpEntity entity = MultipartEntityBuilder.create()
                .addPart(original.getId().toString(), new InputStreamBody(originalInputStream, URLEncoder.encode(original.getName(), StandardCharsets.UTF_8.name())))
                .addPart(original.getId().toString(), new InputStreamBody(versionInputStream, URLEncoder.encode(version.getName(), StandardCharsets.UTF_8.name()))).build();

            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            // 401 is checked before the general 400+ test so that wrong credentials are only
            // logged and give a null result instead of an exception.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                log.error("User login or password using for service incorrect " + response.getStatusLine());
                return null;
            }
            if (response.getStatusLine().getStatusCode() >= 400) {
                throw new RuntimeException("Comparison service request failed: " + response.getStatusLine());
            }
            String result = EntityUtils.toString(response.getEntity());

            // If the body has no sessionId field, getSessionId returns null and the toString call
            // below throws NullPointerException.
            SessionResult sessionResult = new GsonBuilder().create().fromJson(result, SessionResult.class);

            return sessionResult.getSessionId().toString();
        } catch (FileStorageException | IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Each call owns its client, so its connection manager is shut down here. closeQuietly
            // accepts the null streams left when the HEAD probe or the first openStream fails.
            client.getConnectionManager().shutdown();
            IOUtils.closeQuietly(originalInputStream);
            IOUtils.closeQuietly(versionInputStream);
        }

    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public AbbyyCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(AbbyyCredentials credentials) {
        this.credentials = credentials;
    }

    protected ResponseHandler getResponseHandler() {
        return new BasicResponseHandler();
    }

    /**
     * The provider is built from the comparison config, so the auth settings come from that config
     * rather than the OCR one.
     */
    protected CredentialsProvider getCredentialsProvider() {
        return credentials == null ? null : credentials.getCredentialsProvider(tezisComparisonConfig);
    }
}
