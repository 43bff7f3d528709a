package com.telsaria.thesis.reminder.ws.helpers;

import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminder.ws.common.LogWriter;
import com.sun.security.auth.callback.TextCallbackHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;


public class WebHelper {

    private static Logger log = Logger.getLogger(WebHelper.class);
    public static final char DOMAIN_SEPARATORS[] = new char[]{'\\', '@'};
    public static final int BUFFER_SIZE = 4096;
    public static final String ENCODING = "UTF-8";
    /**
     * The same boundary goes into the Content-Type header built by the post methods and into
     * createMultiPartEntity. If the two differ, the server cannot split the body into parts.
     */
    protected String boundary = "84BlQksOmBKq0yF1zdg7t7YNMhP4oE-9BI2Cuq";
    public Config config;
    private byte[] outToken;

    public WebHelper(Config config) {
        this.config = config;
    }

    public void setDefaultSSLSocketFactory(Config config) {
        if ((config.isProxyEnabled() && config.isProxyUseSSL()) || "HTTPS".equalsIgnoreCase(config.getUrl().getProtocol())) {
            SSLContext sc;
            try {
                sc = SSLContext.getInstance("SSL");
                sc.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e1) {
                // the current default socket factory stays in place
            }
        }
    }

    public static SSLContext getSSLContext() {
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());

        } catch (Exception e1) {
            log.error(e1.getMessage(), e1);
            return null;
        }
        return sc;
    }

    public String multipartFormDataPost(String postUrl, Map<String, Object> postParameters, CloseableHttpClient httpClient)
            throws IOException {
        String contentType = "multipart/form-data; charset=utf-8; boundary=" + boundary;
        return postForm(postUrl, "Reminder (Windows)", contentType, postParameters, httpClient);
    }

    public String singleFormDataPost(String postUrl, Map<String, Object> postParameters, CloseableHttpClient httpClient)
            throws IOException {
        String contentType = "multipart/form-data; charset=utf-8; boundary=" + boundary;
        return postForm(postUrl, "Reminder (Windows)", contentType, postParameters, httpClient);
    }

    public String singleFormDataPost(String postUrl, byte[] formData, CloseableHttpClient httpClient) throws IOException {
        String contentType = "application/word";
        return postByteForm(postUrl, "Reminder (Windows)", contentType, formData, httpClient);
    }

    public String singleFormDataPost(String postUrl, byte[] formData,
                                     CloseableHttpClient httpClient, List<Header> additionalHeaders)
            throws IOException {
        String contentType = "application/word";
        return postByteForm(postUrl, "Reminder (Windows)", contentType, formData, httpClient, additionalHeaders);
    }

    /**
     * Once a token exists it is cached in outToken and reused on every later call. No new login
     * happens for the life of this helper.
     */
    private String getKerberosToken() {
        if (outToken != null)
            return java.util.Base64.getEncoder().encodeToString(outToken);

        // Both properties must be set before the LoginContext is built, because JAAS and Kerberos
        // read them at login. The files are looked up in the LogWriter file path folder.
        System.setProperty("java.security.krb5.conf", LogWriter.getFilePath() + "krb5.ini");
        System.setProperty("java.security.auth.login.config", LogWriter.getFilePath() + "jaas.conf");
        try {
            LoginContext lc = new LoginContext("ReminderWsClient", new TextCallbackHandler());
            lc.login();
            // ps is never read after this point.
            PrintStream ps = System.out;
            // The GSS calls run as the subject that just logged in, so they can use its Kerberos
            // credentials. The action's return value is ignored; only the outToken side effect
            // matters.
            Subject.doAs(lc.getSubject(),
                    new PrivilegedAction() {
                        public Object run() {
                            try {
                                Oid krb5Oid = new Oid("1.2.840.113554.1.2.2");

                                GSSManager manager = GSSManager.getInstance();
                                GSSName clientName = manager.createName(config.getLogin(), GSSName.NT_USER_NAME);
                                // The credential lifetime is in seconds: 28800 s is 8 hours.
                                GSSCredential clientCred = manager.createCredential(clientName, 28800, krb5Oid, GSSCredential.INITIATE_ONLY);
                                // The service name is built as "http/" followed by the configured
                                // domain realm, e.g. "http/" + "EXAMPLE.ORG".
                                GSSName serverName = manager.createName("http/" + config.getDomainRealm(), GSSName.NT_USER_NAME);

                                GSSContext context = manager.createContext(serverName, krb5Oid, clientCred, GSSContext.DEFAULT_LIFETIME);
                                context.requestMutualAuth(true);
                                context.requestConf(false);
                                context.requestInteg(true);

                                // An empty input token asks for the first token of the exchange.
                                // Any token the server sends back is never fed in here.
                                outToken = context.initSecContext(new byte[0], 0, 0);
                                return context.getSrcName();
                            } catch (GSSException e) {
                                log.error(e.getMessage(), e);
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        String result = new String(Base64.encodeBase64(outToken));
        log.info("Kerberos token received");
        return result;
    }

    public byte[] getForm(String postUrl, CloseableHttpClient httpClient)
            throws IOException {

        if (!StringUtils.containsAny(config.getLogin(), DOMAIN_SEPARATORS) &&
                StringUtils.isEmpty(config.getDomain())) {
            postUrl = addAnonimParametrToUrl(postUrl);
        }

        String userAgent = "Reminder (Windows)";

        InputStream inStream = null;

        // With Windows login the caller's httpClient does the GET, and it owns any authentication.
        // Otherwise a plain HttpURLConnection is used, with optional Basic auth.
        if (config.isUseWindowsLogin()) {
            try {
                HttpGet get = new HttpGet(postUrl);
                get.setHeader(HttpHeaders.USER_AGENT, "<em>" + userAgent + "</em>");
                if (config.isExpect100Continue()) {
                    get.setHeader(HttpHeaders.EXPECT, "100-continue");
                }

                HttpResponse response = httpClient.execute(get);

                inStream = response.getEntity().getContent();

                return IOUtils.toByteArray(inStream);
            } finally {
                if (inStream != null)
                    inStream.close();
            }

        } else { //Work without httpClient


            // This may replace the JVM-wide default HTTPS socket factory. That affects every
            // HttpsURLConnection in the process, not only this one.
            setDefaultSSLSocketFactory(config);

            URL url = new URL(postUrl);

            HttpURLConnection connection = null;

            try {

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(config.isAllowAutoRedirect());
                connection.setConnectTimeout(config.getConnectionTimeout());
                connection.setReadTimeout(config.getReadTimeout());
                if (config.isExpect100Continue()) {
                    connection.setRequestProperty(HttpHeaders.EXPECT, "100-continue");
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", "<em>" + userAgent + "</em>");
                connection.setDefaultUseCaches(true);
                if (config.isUseServerAuth()) {
                    // getBytes() uses the platform default charset, so non-ASCII logins or
                    // passwords encode differently on different machines.
                    byte[] authEncBytes = org.apache.commons.codec.binary.Base64.encodeBase64((config.getLogin() + ":" + config.getPassword()).getBytes());
                    String encoded = new String(authEncBytes);
                    connection.setRequestProperty("Authorization", "Basic " + encoded);
                }

                inStream = connection.getInputStream();

                return IOUtils.toByteArray(inStream);

            } finally {
                if (inStream != null)
                    inStream.close();
            }
        }
    }

    /**
     * Same request as the byte[] variant above, but the body is streamed to fileName in
     * BUFFER_SIZE chunks. An existing file with that name is overwritten.
     */
    public File getForm(String postUrl, CloseableHttpClient httpClient, String fileName)
            throws IOException {

        if (!StringUtils.containsAny(config.getLogin(), DOMAIN_SEPARATORS) &&
                StringUtils.isEmpty(config.getDomain())) {
            postUrl = addAnonimParametrToUrl(postUrl);
        }

        String userAgent = "Reminder (Windows)";

        InputStream inStream = null;

        if (config.isUseWindowsLogin()) {
            try {
                HttpGet get = new HttpGet(postUrl);
                get.setHeader(HttpHeaders.USER_AGENT, "<em>" + userAgent + "</em>");
                if (config.isExpect100Continue()) {
                    get.setHeader(HttpHeaders.EXPECT, "100-continue");
                }

                HttpResponse response = httpClient.execute(get);

                inStream = response.getEntity().getContent();

                FileOutputStream outputStream = new FileOutputStream(fileName);
                try {
                    int bytesRead = -1;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while ((bytesRead = inStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    // The output file is closed on every path. The outer finally block closes
                    // just the input stream.
                    outputStream.close();
                }
                inStream.close();

                return new File(fileName);

            } finally {
                if (inStream != null)
                    inStream.close();
            }

        } else { //Work without httpClient


            setDefaultSSLSocketFactory(config);

            URL url = new URL(postUrl);

            HttpURLConnection connection = null;

            try {

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(config.isAllowAutoRedirect());
                connection.setConnectTimeout(config.getConnectionTimeout());
                connection.setReadTimeout(config.getReadTimeout());
                if (config.isExpect100Continue()) {
                    connection.setRequestProperty(HttpHeaders.EXPECT, "100-continue");
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", "<em>" + userAgent + "</em>");
                connection.setDefaultUseCaches(true);
                if (config.isUseServerAuth()) {
                    byte[] authEncBytes = org.apache.commons.codec.binary.Base64.encodeBase64((config.getLogin() + ":" + config.getPassword()).getBytes());
                    String encoded = new String(authEncBytes);
                    connection.setRequestProperty("Authorization", "Basic " + encoded);
                }

                inStream = connection.getInputStream();

                FileOutputStream outputStream = new FileOutputStream(fileName);
                try {
                    int bytesRead = -1;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while ((bytesRead = inStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    outputStream.close();
                }
                inStream.close();

                return new File(fileName);
            } finally {
                if (inStream != null)
                    inStream.close();
            }
        }
    }

    /**
     * Here the choice of transport is the reverse of getForm. httpClient is used when Windows
     * login is off, and the URL connection when it is on.
     */
    private String postForm(String postUrl, String userAgent, String contentType,
                            Map<String, Object> parameters, CloseableHttpClient httpClient)
            throws IOException {

        if (!StringUtils.containsAny(config.getLogin(), DOMAIN_SEPARATORS) &&
                StringUtils.isEmpty(config.getDomain())) {
            postUrl = addAnonimParametrToUrl(postUrl);
        }

        String result = "";

        BufferedReader inStream = null;

        if (!config.isUseWindowsLogin()) {
            try {
                HttpPost post = new HttpPost(postUrl);
                post.setHeader(HttpHeaders.USER_AGENT, "<em>" + userAgent + "</em>");
                // The in_domain header is sent on every post, whatever the login mode.
                post.setHeader("in_domain", "true");

                if (config.isExpect100Continue()) {
                    post.setHeader(HttpHeaders.EXPECT, "100-continue");
                }

                HttpEntity paramsEntity = createMultiPartEntity(parameters);
                post.setEntity(paramsEntity);

                HttpResponse response = httpClient.execute(post);

                inStream = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                // Only the first line of the response is returned. For an empty body, result
                // becomes null, not "".
                if ((result = inStream.readLine()) != null) {
                }
            } finally {
                if (inStream != null)
                    inStream.close();
            }
        } else { //Work without httpClient

            setDefaultSSLSocketFactory(config);

            URL url = new URL(postUrl);

            HttpURLConnection connection = null;
            BufferedOutputStream outStream = null;

            try {

                // постим файл
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(config.getConnectionTimeout());
                connection.setReadTimeout(config.getReadTimeout());
                if (config.isExpect100Continue())
                    connection.setRequestProperty(HttpHeaders.EXPECT, "100-continue");
                // Redirects are always off for the multipart post, whatever isAllowAutoRedirect
                // says, so a redirect response's first line is returned as is.
                connection.setInstanceFollowRedirects(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty(HttpHeaders.CONTENT_TYPE, contentType);
                connection.setRequestProperty("User-Agent", "<em>" + userAgent + "</em>");
                connection.setRequestProperty("in_domain", "true");
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);
                if (config.isUseServerAuth()) {
                    byte[] authEncBytes = org.apache.commons.codec.binary.Base64.encodeBase64((config.getLogin() + ":" + config.getPassword()).getBytes());
                    String encoded = new String(authEncBytes);
                    connection.setRequestProperty("Authorization", "Basic " + encoded);
                }

                // The body is written before getInputStream is called. HttpURLConnection sends the
                // request only when the response is read.
                outStream = new BufferedOutputStream(connection.getOutputStream());
                HttpEntity paramsEntity = createMultiPartEntity(parameters);
                paramsEntity.writeTo(outStream);
                outStream.flush();

                inStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                if ((result = inStream.readLine()) != null) {
                }
            } finally {
                // The output stream is closed before the reader, in this order, even if reading
                // the response fails.
                if (outStream != null)
                    outStream.close();

                if (inStream != null)
                    inStream.close();
            }
        }

        return result;
    }

    /**
     * Convenience overload with no extra headers; it uses an empty, immutable header list.
     */
    private String postByteForm(String postUrl, String userAgent, String contentType,
                                byte[] formData, CloseableHttpClient httpClient)
            throws IOException {

        return postByteForm(postUrl, userAgent, contentType, formData, httpClient, Collections.<Header>emptyList());
    }

    private String postByteForm(String postUrl, String userAgent, String contentType,
                                byte[] formData, CloseableHttpClient httpClient, List<Header> additionalHeaders)
            throws IOException {

        if (!StringUtils.containsAny(config.getLogin(), DOMAIN_SEPARATORS) &&
                StringUtils.isEmpty(config.getDomain())) {
            postUrl = addAnonimParametrToUrl(postUrl);
        }

        String result = "";

        BufferedReader inStream = null;

        if (!config.isUseWindowsLogin()) {
            try {
                HttpPost post = new HttpPost(postUrl);
                post.setHeader(HttpHeaders.USER_AGENT, "<em>" + userAgent + "</em>");
                post.setHeader(HttpHeaders.CONTENT_TYPE, contentType);
                // The client sets the length headers from the entity below, which is marked as
                // chunked.
                post.setHeader("in_domain", "true");
                // addHeader appends, so an extra header with the same name as one set above is
                // sent in addition, not in place of it.
                for (Header header : additionalHeaders) {
                    post.addHeader(header);
                }

                // Expect is set after the extra headers, so it replaces any Expect header passed
                // in additionalHeaders.
                if (config.isExpect100Continue()) {
                    post.setHeader(HttpHeaders.EXPECT, "100-continue");
                }

                ByteArrayEntity paramsEntity = (ByteArrayEntity) EntityBuilder.create().setBinary(formData).build();
                paramsEntity.setContentType(contentType);
                paramsEntity.setChunked(true);
                post.setEntity(paramsEntity);

                HttpResponse response = httpClient.execute(post);

                inStream = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                if ((result = inStream.readLine()) != null) {
                }
            } finally {
                if (inStream != null)
                    inStream.close();
            }

        } else { //Work without httpClient


            setDefaultSSLSocketFactory(config);

            URL url = new URL(postUrl);

            HttpURLConnection connection = null;
            DataOutputStream outStream = null;

            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setInstanceFollowRedirects(config.isAllowAutoRedirect());
                connection.setConnectTimeout(config.getConnectionTimeout());
                connection.setReadTimeout(config.getReadTimeout());
                if (config.isExpect100Continue()) {
                    connection.setRequestProperty(HttpHeaders.EXPECT, "100-continue");
                }
                connection.setDoOutput(true);
                connection.setRequestProperty(HttpHeaders.CONTENT_TYPE, contentType);
                connection.setRequestProperty(HttpHeaders.CONTENT_LENGTH, String.valueOf(formData.length));
                connection.setRequestProperty("User-Agent", "<em>" + userAgent + "</em>");
                connection.setRequestProperty("in_domain", "true");
                connection.setDefaultUseCaches(true);
                if (config.isUseServerAuth()) {
                    byte[] authEncBytes = org.apache.commons.codec.binary.Base64.encodeBase64((config.getLogin() + ":" + config.getPassword()).getBytes());
                    String encoded = new String(authEncBytes);
                    connection.setRequestProperty("Authorization", "Basic " + encoded);
                }


                // The whole array is written in one call. A null formData fails already at the
                // Content-Length line, before any connection is opened.
                outStream = new DataOutputStream(connection.getOutputStream());
                outStream.write(formData);
                outStream.flush();

                inStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                if ((result = inStream.readLine()) != null) {
                }
            } finally {
                if (outStream != null)
                    outStream.close();

                if (inStream != null)
                    inStream.close();
            }
        }

        return result;
    }

    /**
     * File values become binary parts named file_0, file_1, … by file position. Their map key goes
     * in a matching text part fileName_0, fileName_1, …. All other values are sent as text parts
     * under their own key, using toString().
     */
    private HttpEntity createMultiPartEntity(Map<String, Object> parameters) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(Charset.forName(ENCODING));
        builder.setBoundary(boundary);
        if (parameters != null) {
            // i counts only File entries. For map {a="x", doc=File, b="y", img=File} the parts are
            // a, file_0, fileName_0=doc, b, file_1, fileName_1=img. The order follows the map's
            // iteration order.
            int i = 0;
            for (Entry<String, Object> entry : parameters.entrySet()) {
                if (entry.getValue() instanceof File) {

                    builder.addBinaryBody("file_" + i,
                            (File) (entry.getValue()),
                            ContentType.create("application/octet-stream", Charset.forName(ENCODING)),
                            "file_" + i);

                    builder.addTextBody("fileName_" + i, entry.getKey(),
                            ContentType.create("text/html", Charset.forName(ENCODING)));

                    i++;

                } else {
                    // A null value fails here with a NullPointerException from toString().
                    builder.addTextBody(entry.getKey(), entry.getValue().toString(),
                            ContentType.create("text/html", Charset.forName(ENCODING)));
                }
            }

        }

        return builder.build();
    }

    /**
     * Hand-written form of the same layout createMultiPartEntity builds. It keeps its own copy of
     * the boundary, which must match the boundary field used in the Content-Type header.
     */
    private void sendMultiPartFormData(Map<String, Object> postParameters, FilterOutputStream outStream) throws IOException {

        String boundary = "84BlQksOmBKq0yF1zdg7t7YNMhP4oE-9BI2Cuq";
        if (postParameters != null) {
            int i = 0;
            for (Entry<String, Object> entry : postParameters.entrySet()) {
                if (entry.getValue() instanceof File) {

                    String header = String.format("--%s\r\n"
                                    + "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                                    + "Content-Type: application/octet-stream; charset=" + ENCODING + "\r\n"
                                    + "Content-Transfer-Encoding: binary\r\n"
                                    + "\r\n",
                            boundary,
                            "file_" + i,
                            "file_" + i);

                    outStream.write(header.getBytes(ENCODING));
                    // открываем поток для чтения файла
                    InputStream file = new BufferedInputStream(new FileInputStream((File) (entry.getValue())));
                    // вспомогательный массив
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // читаем файл
                    int length;
                    // The CRLF after the file body is written in finally, so the part is closed
                    // even if reading the file throws. The exception then still propagates.
                    try {
                        while ((length = file.read(buffer)) > 0) {
                            // записываем в выходной поток
                            outStream.write(buffer, 0, length);
                        }
                    } finally {
                        // закрываем файл
                        file.close();
                        outStream.write("\r\n".getBytes(ENCODING));
                        outStream.flush();
                    }

                    String postData = String.format(
                            "--%s\r\n"
                                    + "Content-Disposition: form-data; name=\"%s\"\r\n"
                                    + "Content-Type: text/html; charset=" + ENCODING + "\r\n"
                                    + "Content-Transfer-Encoding: 8bit\r\n"
                                    + "\r\n"
                                    + "%s\r\n",
                            boundary,
                            "fileName_" + i,
                            entry.getKey());
                    outStream.write(postData.getBytes(ENCODING));
                    outStream.flush();

                    i++;

                } else {
                    // Text parts start with a CRLF before the delimiter. File parts do not,
                    // because they already end with one.
                    String postData = String.format(
                            "\r\n--%s\r\n"
                                    + "Content-Disposition: form-data; name=\"%s\"\r\n"
                                    + "Content-Type: text/html; charset=" + ENCODING + "\r\n"
                                    + "Content-Transfer-Encoding: 8bit\r\n"
                                    + "\r\n"
                                    + "%s\r\n",
                            boundary,
                            entry.getKey(),
                            entry.getValue());

                    outStream.write(postData.getBytes(ENCODING));
                }
            }
            // The closing delimiter is written only for a non-null map. A null map writes nothing
            // at all.
            outStream.write(("\r\n--" + boundary + "--\r\n").getBytes(ENCODING));
            outStream.flush();
        }
    }

    /**
     * Only byte[] values are sent as file parts. Their name is "0*" plus the key and their
     * filename is the key. Everything else is sent as a text part.
     */
    private byte[] getMultiPartFormData(Map<String, Object> postParameters, String boundary) throws IOException {
        ByteArrayOutputStream arrayOStream = new ByteArrayOutputStream();
        byte[] result = null;
        try {
            if (postParameters != null) {
                for (Entry<String, Object> entry : postParameters.entrySet()) {
                    if (entry.getValue() instanceof byte[]) {

                        String header = String.format(
                                "\r\n--%s\r\n"
                                        + "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\";\r\n"
                                        + "Content-Type: application/octet-stream\r\n"
                                        + "\r\n",
                                boundary,
                                "0*" + entry.getKey(),
                                entry.getKey());

                        arrayOStream.write(header.getBytes(ENCODING));
                        arrayOStream.write((byte[]) (entry.getValue()));
                        // This clears the value in the caller's map, so the map must support
                        // Entry.setValue. After the call, the caller no longer holds the bytes
                        // through this map.
                        entry.setValue(null);

                    } else {
                        String postData = String.format(
                                "--%s\r\n"
                                        + "Content-Disposition: form-data; name=\"%s\"\r\n"
                                        + "\r\n"
                                        + "%s\r\n",
                                boundary,
                                entry.getKey(),
                                entry.getValue());

                        arrayOStream.write(postData.getBytes(ENCODING));
                    }
                }
            }

            // The footer is always written, so a null map gives just the closing delimiter.
            String footer = "\r\n--" + boundary + "--\r\n";
            arrayOStream.write(footer.getBytes(ENCODING));

            result = arrayOStream.toByteArray();
        } finally {
            arrayOStream.close();
        }
        return result;
    }

    public static String transformUrl(Config config, String url) {
        String urlString = config.getUrlString();
        return urlString + "/" + StringUtils.substringAfterLast(url, "/");
    }

    public static String addAnonimParametrToUrl(String url) {
        // the two listed sites get no anonymous flag
        return ((!url.contains("www.product-site.example") && !url.contains("www.company-site.example"))) ?
                (url.contains("?") ? url + "&anon=1" : url + "/?anon=1") :
                url;
    }
}
