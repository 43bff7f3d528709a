/*
 * Calls the portal's MVC controllers over HTTP with a session from the assistant's SOAP login. It
 * checks the outcome through the controller's answer or through the core's data. Before each test,
 * admin logs in twice: over SOAP for the s and access_token parameters, and at the core for the
 * security context under which the DataService and CalendarService calls here run. After each test
 * that context is cleared. The post helper only writes the request, and the local body helper
 * demands status 200 before reading.
 */
package com.telsaria.thesis.portal.server;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.thesis.core.app.CalendarService;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The portal's MVC controllers answer the session of a user logged in from the assistant: the office editor's file
 * info (/wopi), an attachment saved from the office (/edit), the calendar link (/calendar), a task made by the
 * assistant with a file (/wscc), a task made by a client (/task) and the websocket's page (/web_socket).
 */
class PortalControllersTest {

    /**
     * Base URL with /app-portal already appended, so the paths below start at the controller.
     */
    static String url;
    /**
     * Session id from a fresh SOAP login, renewed before each test.
     */
    String sessionId;
    DataService dataService;

    @BeforeAll
    static void start() throws Exception {
        url = PortalTestServer.start() + "/app-portal";
    }

    @BeforeEach
    void loginAdmin() throws Exception {
        sessionId = PortalTestServer.responseText("Login",
                PortalTestServer.soap("Login", AssistantLoginTest.login("admin", DigestUtils.md5Hex("admin"))));
        // The core login is separate from the SOAP session above; it sets admin's context for the
        // direct core calls in the tests.
        AppContext.setSecurityContext(new SecurityContext(PortalTestServer.coreService(AuthenticationService.class,
                AuthenticationService.NAME).login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession()));
        dataService = PortalTestServer.coreService(DataService.class, DataService.NAME);
    }

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    @Test
    void theOfficeEditorGetsTheFilesInfo() throws Exception {
        // The uploaded file's id is then used in /wopi, with the session passed as access_token.
        String fileId = body(post("/fileupload?fileName=minutes.txt&s=" + sessionId, "application/octet-stream", "minutes"));
        HttpURLConnection wopi = (HttpURLConnection) new URL(url + "/wopi/files/" + fileId + "?access_token=" + sessionId).openConnection();
        String info = body(wopi);
        // The file info JSON must carry the uploaded name as BaseFileName and admin as OwnerId.
        assertTrue(info.contains("\"BaseFileName\":\"minutes.txt\"") && info.contains("\"OwnerId\":\"admin\""), info);
    }

    @Test
    void aTaskWithAFileFromTheAssistantTakesTheFileSavedFromTheOfficeAsItsNewVersion() throws Exception {
        // A random file name lets the attachment query below find exactly this run's file.
        String fileName = "report-" + UUID.randomUUID() + ".txt";
        String boundary = UUID.randomUUID().toString();
        // A multipart form with a description field and one file part whose filename is "0*"
        // followed by the name and whose content is "first".
        String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"description\"\r\n\r\nReport\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"0*" + fileName + "\"\r\n\r\n"
                + "first\r\n--" + boundary + "--\r\n";
        // m names the card's entity and s carries the session. The answer must be the card's short
        // link.
        String cardUrl = body(post("/wscc?m=tm$Task&s=" + sessionId, "multipart/form-data; boundary=" + boundary, form));
        assertTrue(cardUrl.contains("/o?u="), cardUrl);

        // the user marks the attachment main in the card's attachments, then saves it from the office
        ThesisCardAttachment attachment = dataService.load(query(ThesisCardAttachment.class,
                "select a from ts$CardAttachment a where a.file.name = :p", fileName).setView("attach-edit"));
        attachment.setMain(true);
        dataService.commit(new CommitContext(attachment));
        // Posts new content under the attachment's id and the same name. Its answer must have
        // status 200.
        body(post("/edit?f=" + attachment.getId() + "&s=" + sessionId + "&name=" + fileName, "application/octet-stream", "second"));

        // Counts every attachment of the card: 1 after /wscc, and 2 once the office save has added
        // the new version.
        assertEquals(2, dataService.getCount(query(ThesisCardAttachment.class,
                "select a from ts$CardAttachment a where a.card.id = :p", attachment.getCard().getId())));
    }

    @Test
    void theCalendarLinkAnswersTheUsersCalendar() throws Exception {
        String icsName = UUID.randomUUID().toString();
        // A random name is registered at the core as a calendar link. Fetching
        // /calendar/<name>/THESIS.ics must then return iCalendar text.
        PortalTestServer.coreService(CalendarService.class, CalendarService.NAME).saveCalendarLink(icsName);
        HttpURLConnection calendar = (HttpURLConnection) new URL(url + "/calendar/" + icsName + "/THESIS.ics").openConnection();
        assertTrue(body(calendar).startsWith("BEGIN:VCALENDAR"));
    }

    /** With the task process's roles given their security roles (the first start's default data), a client's task is started. */
    @Test
    void aTaskIsMadeAndStartedForAClient() throws Exception {
        // The same login serves as both initiator and executor. The answer must be JSON whose id
        // field starts as an array of strings.
        HttpURLConnection task = post("/task?s=" + sessionId, "application/json",
                "{\"name\":\"Call the bank\",\"initiator\":\"admin\",\"executor\":\"admin\"}");
        String answer = body(task);
        assertTrue(answer.startsWith("{\"id\":[\""), answer);
    }

    @Test
    void theWebsocketsPageIsServed() throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url + "/web_socket").openConnection();
        // The page must mention the /assistant endpoint and be served as HTML.
        assertTrue(body(page).contains("/assistant"));
        assertTrue(page.getContentType().startsWith("text/html"), page.getContentType());
    }

    /**
     * Every query here binds a single parameter named p. setParameter is called on the context
     * that setQueryString returns.
     */
    private static <E extends Entity> LoadContext<E> query(Class<E> entityClass, String query, Object parameter) {
        LoadContext<E> context = new LoadContext<>(entityClass);
        context.setQueryString(query).setParameter("p", parameter);
        return context;
    }

    /**
     * Only writes the body with the given content type. The response code and body are read later,
     * by body.
     */
    private static HttpURLConnection post(String path, String contentType, String content) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
        return connection;
    }

    /**
     * Fails with the request URL as the message unless the status is 200, then reads the body as
     * MobileRestApiTest.body does.
     */
    private static String body(HttpURLConnection connection) throws Exception {
        assertEquals(200, connection.getResponseCode(), connection.getURL().toString());
        return MobileRestApiTest.body(connection);
    }
}
