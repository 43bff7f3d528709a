/*
 * Moves stored files between this node and a remote server over HTTP. uploadFile streams a
 * descriptor's content out of local file storage as a POST body, and downloadFile fetches it with
 * a GET and hands the response body to local storage. Each call builds its own HTTP client and
 * closes it when done. Both build their address from the server URL, a file reference and the
 * session id, and they report success only by returning true, while every failure leaves as an
 * exception.
 */
package com.telsaria.thesis.core.remoting;

import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.thesis.core.remoting.exception.RemotingException;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.stereotype.Component;

@Component("ts_FileSender")
public class FileSenderBean implements FileSenderAPI {

    private Log log = LogFactory.getLog(getClass());

    @Inject
    private FileStorageAPI fileStorageAPI;

    @Override
    public boolean uploadFile(FileDescriptor fd, String serverUrl, String sessionId) throws FileStorageException {
        // Try-with-resources closes the stream and then the client on exit, so the local file
        // stream is released even when the request or the status check throws.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
             InputStream is = fileStorageAPI.openStream(fd)) {

            String connectionUrl = getUploadUrl(fd, serverUrl, sessionId);

            HttpPost method = new HttpPost(connectionUrl);
            // The declared content length comes from the descriptor's size, not from the stream
            // itself.
            method.setEntity(new InputStreamEntity(is, fd.getSize()));
            HttpResponse response = httpClient.execute(method);

            int statusCode = response.getStatusLine().getStatusCode();

            // Only status 200 counts as success; any other code, other 2xx codes included, is
            // mapped to a file storage error type.
            if (statusCode != HttpStatus.SC_OK) {
                // the session id is left out of the logged address
                log.error("Unable to upload file to " + serverUrl + "\n" + response.getStatusLine());
                throw new FileStorageException(FileStorageException.Type.fromHttpStatus(statusCode), fd.getName());
            }

            return true;
        } catch (IOException e) {
            // An I/O failure while opening the stream, sending or reading the response is wrapped
            // with the file's name.
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, fd.getName(), e);
        }
    }

    @Override
    public boolean downloadFile(FileDescriptor fd, String serverUrl, String sessionId) throws FileStorageException, RemotingException {
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

            String connectionUrl = getDownloadUrl(fd, serverUrl, sessionId);

            HttpGet method = new HttpGet(connectionUrl);
            HttpResponse response = httpClient.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {
                // the session id is left out of the logged address
                log.error("Unable to download file from " + serverUrl + "\n" + response.getStatusLine());
                // Unlike upload, a bad status here surfaces as a remoting error, and its message
                // holds the server address without the session id.
                throw new RemotingException("Unable to download file from " + serverUrl + "\n" + response.getStatusLine());
            }

            // The body is read only after the status check, so nothing is saved for a failed
            // download.
            try (InputStream is = response.getEntity().getContent()) {
                fileStorageAPI.saveStream(fd, is);
            }

            return true;
        } catch (IOException e) {
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, fd.getName(), e);
        }
    }

    private String getUploadUrl(FileDescriptor file, String serverUrl, String sessionId) {
        return serverUrl + "/app-core/remoting/upload?f=" + file.toUrlParam() + "&s=" + sessionId;
    }

    private String getDownloadUrl(FileDescriptor file, String serverUrl, String sessionId) {
        // Unlike the upload address, this one names the file by its id alone.
        return serverUrl + "/app-core/remoting/download?f=" + file.getId()+ "&s=" + sessionId;
    }
}
