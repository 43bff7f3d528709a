/*
 * Calls the portal's REST paths under /app-portal with plain HttpURLConnection and checks status
 * codes, content types and bodies. The base URL from PortalTestServer.start is kept in a static
 * field before any test runs. The shared body helper reads the error stream for codes of 400 and
 * above, because getInputStream throws for those. PortalControllersTest reuses that helper as
 * well.
 */
package com.telsaria.thesis.portal.server;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mobile REST API (015) at /app-portal behind its OAuth2 chain. */
class MobileRestApiTest {

    /**
     * Set once before the tests run; null until then.
     */
    static String url;

    @BeforeAll
    static void start() throws Exception {
        url = PortalTestServer.start();
    }

    @Test
    void aCallWithAWrongTokenIsRefused() throws Exception {
        // A bearer value that is not an issued token must get 401.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/app-portal/current-user").openConnection();
        connection.setRequestProperty("Authorization", "Bearer not-a-token");
        assertEquals(401, connection.getResponseCode());
    }

    /** The REST API's data is behind the token (and so behind the licence): a file of admin is not served without one. */
    @Test
    void aCallWithoutATokenIsRefused() throws Exception {
        // A session from the assistant's SOAP login is enough for the upload, which takes it as
        // the s parameter.
        String sessionId = PortalTestServer.responseText("Login",
                PortalTestServer.soap("Login", AssistantLoginTest.login("admin", DigestUtils.md5Hex("admin"))));
        HttpURLConnection upload = (HttpURLConnection) new URL(url + "/app-portal/fileupload?fileName=minutes.txt&s=" + sessionId).openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "application/octet-stream");
        upload.getOutputStream().write("minutes".getBytes(StandardCharsets.UTF_8));
        // The upload's answer text is used as the new file's id.
        String fileId = body(upload);

        HttpURLConnection file = (HttpURLConnection) new URL(url + "/app-portal/files/" + fileId).openConnection();
        // Fetching that file by its REST path with no Authorization header must give 401. The body
        // is read only to serve as the message.
        assertEquals(401, file.getResponseCode(), body(file));
    }

    /**
     * The password grant asks the core's thesis_MobileManagementService whether the user may use the API; that check
     * reads the user licences of the licence, so without a licence no token is issued (the licence stays in force).
     */
    @Test
    void withoutALicenceThePasswordGrantIssuesNoToken() throws Exception {
        HttpURLConnection token = (HttpURLConnection) new URL(url + "/app-portal/oauth/token").openConnection();
        token.setRequestMethod("POST");
        token.setDoOutput(true);
        token.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Sends the mobile client's id and secret together with admin's credentials, form-encoded.
        token.getOutputStream().write(("grant_type=password&client_id=mobile&client_secret=thesis-mobile"
                + "&username=admin&password=admin").getBytes(StandardCharsets.UTF_8));
        String body = body(token);
        // Any status other than 200 passes, and the body must not mention access_token.
        assertNotEquals(200, token.getResponseCode(), body);
        assertFalse(body.contains("access_token"), body);
    }

    /** The portal's servlet is Atmosphere's, which presets text/plain: the REST answers are JSON all the same. */
    @Test
    void theServerInfoIsAnsweredAsJson() throws Exception {
        HttpURLConnection info = (HttpURLConnection) new URL(url + "/app-portal/server-info").openConnection();
        String body = body(info);
        assertEquals(200, info.getResponseCode(), body);
        // The content type is checked by prefix, so a charset parameter after application/json
        // still passes.
        assertTrue(info.getContentType().startsWith("application/json"), info.getContentType());
        // Compared as an exact string, so spacing or extra fields in the JSON would fail it.
        assertEquals("{\"apiVersion\":\"1.0\"}", body);
    }

    @Test
    void aWrongGrantIsAnsweredAsAnOAuthErrorInJson() throws Exception {
        HttpURLConnection token = (HttpURLConnection) new URL(url + "/app-portal/oauth/token").openConnection();
        token.setRequestMethod("POST");
        token.setDoOutput(true);
        token.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // An authorization_code grant with a made-up code must be rejected as an OAuth error.
        token.getOutputStream().write("grant_type=authorization_code&client_id=mobile&client_secret=thesis-mobile&code=wrong"
                .getBytes(StandardCharsets.UTF_8));
        String body = body(token);
        assertEquals(400, token.getResponseCode(), body);
        assertTrue(token.getContentType().startsWith("application/json"), token.getContentType());
        // Only the start of the JSON is compared, so fields such as a description may follow the
        // error.
        assertTrue(body.startsWith("{\"error\":\"invalid_grant\""), body);
    }

    /**
     * Codes below 400 read the input stream and all others read the error stream. That stream can
     * be null, which yields "". try-with-resources does not call close on a null resource.
     */
    static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
