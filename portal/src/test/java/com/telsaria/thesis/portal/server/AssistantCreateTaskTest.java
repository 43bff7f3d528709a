/*
 * Drives the portal's assistant endpoints over HTTP, then checks the outcome directly at the core.
 * Each test logs admin in through the SOAP Login call, sending the MD5 hex of the password. It
 * then passes the returned session id either inside a CreateTask envelope or as the s parameter of
 * a multipart post. Checks at the core run under an admin session that is set on AppContext just
 * around those calls and cleared in finally, so later tests on the thread do not run as admin.
 */
package com.telsaria.thesis.portal.server;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.ReminderCacheService;
import com.telsaria.thesis.core.app.UrlService;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A card created from the desktop assistant (CreateTask at /ws/assistant) answers the URL that opens it; the e-mail its
 * "Create" menu posts (/wseuc) is kept at the core for the web client's createCardFromEmail screen.
 */
class AssistantCreateTaskTest {

    /**
     * Runs once before the class's tests. The base URL that start returns is ignored here, but the
     * e-mail test calls start again to obtain it.
     */
    @BeforeAll
    static void start() throws Exception {
        PortalTestServer.start();
    }

    @Test
    void aTaskCreatedFromTheAssistantAnswersTheUrlOfItsEditor() throws Exception {
        // The text of the Login answer is the session id. AssistantLoginTest.login builds the body
        // with the password already hashed as MD5, which is the crypt type the portal names.
        String sessionId = PortalTestServer.responseText("Login",
                PortalTestServer.soap("Login", AssistantLoginTest.login("admin", DigestUtils.md5Hex("admin"))));
        assertNotNull(sessionId);

        // Field values are sent percent-encoded (%20 for a space) inside value elements typed
        // STRING. The files element is present but empty, so no files go with the task.
        String body = PortalTestServer.soap("CreateTask", "<sessionId>" + sessionId + "</sessionId>"
                + "<metaName>tm$Task</metaName>"
                + "<values><value name=\"description\" type=\"STRING\">Call%20the%20bank</value></values>"
                + "<files/>");

        // A missing answer fails with the whole SOAP body as the message, so a fault can be read
        // in the report.
        String url = PortalTestServer.responseText("CreateTask", body);
        assertNotNull(url, body);
        // the answer is the short link the core's numerator made for the editor's URL (<web app>/o?u=<number>)
        assertTrue(url.contains("/o?u="), url);
        // The short link can only be resolved at the core, so an admin security context is set
        // just around the UrlService call.
        UserSession session = PortalTestServer.coreService(AuthenticationService.class, AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        String longUrl;
        try {
            // The short key is whatever follows /o?u=. indexOf finds the marker and +5 skips its
            // five characters, so "<web app>/o?u=42" gives "42".
            longUrl = PortalTestServer.coreService(UrlService.class, UrlService.NAME).getLongUrlByShortUrl(url.substring(url.indexOf("/o?u=") + 5));
        } finally {
            // Cleared in finally, so a failed lookup does not leave admin's context on the thread.
            AppContext.setSecurityContext(null);
        }
        // The long URL must open the tm$Task editor for some user and an item whose reference
        // starts with "tm$Task-". Both the short and the long URL appear in the message.
        assertTrue(longUrl.contains("/open?screen=tm$Task.edit&user=") && longUrl.contains("&item=tm$Task-"), url + " -> " + longUrl);
    }

    /** A request written with line breaks and indents between its elements creates the task as well. */
    @Test
    void anIndentedRequestCreatesTheTask() throws Exception {
        String sessionId = PortalTestServer.responseText("Login",
                PortalTestServer.soap("Login", AssistantLoginTest.login("admin", DigestUtils.md5Hex("admin"))));
        assertNotNull(sessionId);

        // Same call as the first test, but with newlines and indentation between the elements. The
        // portal's reading of the envelope has to pass over that whitespace text.
        String body = PortalTestServer.soap("CreateTask", "<sessionId>" + sessionId + "</sessionId>"
                + "<metaName>tm$Task</metaName>\n"
                + "<values>\n  <value name=\"description\" type=\"STRING\">Call%20the%20bank</value>\n</values>\n"
                + "<files>\n</files>");

        String url = PortalTestServer.responseText("CreateTask", body);
        assertNotNull(url, body);
        // Only the short-link form is checked here; the first test already resolves the long URL.
        assertTrue(url.contains("/o?u="), url);
    }

    @Test
    void theEmailPostedToCreateACardIsKeptAtTheCoreUnderTheAnsweredKey() throws Exception {
        String sessionId = PortalTestServer.responseText("Login",
                PortalTestServer.soap("Login", AssistantLoginTest.login("admin", DigestUtils.md5Hex("admin"))));
        // A random UUID as the boundary cannot occur inside the part contents.
        String boundary = UUID.randomUUID().toString();
        // Template for one form part, taking the field name, extra disposition attributes (a
        // filename or nothing) and the content. Each part starts with "--" plus the boundary and
        // ends with CRLF.
        String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n%s\r\n";
        // start() is called again only for its base URL. The session goes in the s query
        // parameter, not in a header.
        HttpURLConnection connection = (HttpURLConnection) new URL(PortalTestServer.start() + "/app-portal/wseuc?s=" + sessionId).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Three parts are sent: the subject, the file body (marked as a file by its filename
        // attribute), and fileName_0 carrying the file's real name. The index 0 pairs file_0 with
        // fileName_0, and "--boundary--" closes the body.
        connection.getOutputStream().write((String.format(part, "subject", "", "Contract 17")
                + String.format(part, "file_0", "; filename=\"file_0\"", "minutes")
                + String.format(part, "fileName_0", "", "minutes.txt") + "--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The answer is plain text: "key:" followed by a UUID.
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(answer.startsWith("key:"), answer);

        UserSession session = PortalTestServer.coreService(AuthenticationService.class, AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        try {
            // The text after "key:" is parsed as a UUID and passed to ReminderCacheService.pop.
            // Its result is cast to a map holding the subject and a list of FileDescriptor ids.
            Map<?, ?> email = (Map<?, ?>) PortalTestServer.coreService(ReminderCacheService.class, ReminderCacheService.NAME)
                    .pop(UUID.fromString(answer.substring("key:".length())));
            assertEquals("Contract 17", email.get("subject"));
            List<?> fileIds = (List<?>) email.get("fileDescriptorIds");
            assertEquals(1, fileIds.size());
            // The single id is loaded as a FileDescriptor. Its name must be the value of
            // fileName_0, not the part's filename attribute "file_0".
            FileDescriptor file = PortalTestServer.coreService(DataService.class, DataService.NAME)
                    .load(new LoadContext<>(FileDescriptor.class).setId(fileIds.get(0)));
            assertEquals("minutes.txt", file.getName());
        } finally {
            AppContext.setSecurityContext(null);
        }
    }
}
