/*
 * Tests the dispatcher's controllers through MockMvc against the running core. Before each test
 * admin logs in, and a child context built from web-dispatcher-spring.xml serves the requests.
 * Each test passes the admin session's id as a request parameter, then checks the response and,
 * through DataManager and FileStorageService, what the controller stored or handed out. Each test
 * also sends a request with a random or missing session id and expects it to be refused.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The web client's controllers at /dispatch (the dispatcher's context of web-dispatcher-spring.xml) that the desktop
 * assistant calls: the scanned pages' upload (/a_dbs) and a file's download for printing (/download); and the UI
 * tests' helpers (/uitest).
 */
class WebControllersTest extends WebScreensTestSupport {

    /**
     * Rebuilt before each test over a fresh dispatcher context.
     */
    MockMvc dispatcher;
    String sessionId;

    @BeforeEach
    void dispatcher() throws Exception {
        loginAdmin(context);
        // Read after loginAdmin, so it is the id of the admin session that the requests name as
        // sid or s.
        sessionId = context.getBean(UserSessionSource.NAME, UserSessionSource.class).getUserSession().getId().toString();
        XmlWebApplicationContext dispatcherContext = new XmlWebApplicationContext();
        // As the child of the web tier's context, the dispatcher's beans can be wired with that
        // context's beans, such as DataManager and FileStorageService.
        dispatcherContext.setParent(context);
        // The base path makes /WEB-INF/web-dispatcher-spring.xml resolve to the module's
        // src/main/webapp folder on disk.
        dispatcherContext.setServletContext(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()));
        dispatcherContext.setConfigLocation("/WEB-INF/web-dispatcher-spring.xml");
        // Must come after the parent, servlet context and location are set, because it loads and
        // wires the XML's beans.
        dispatcherContext.refresh();
        dispatcher = MockMvcBuilders.webAppContextSetup(dispatcherContext).build();
    }

    @Test
    void scannedPagesAreStoredAsOnePdfWhoseIdIsAnswered() throws Exception {
        // Two JPEG parts with useRec false; the new file's id is expected in the documentId
        // response header.
        MvcResult result = dispatcher.perform(multipart("/a_dbs").file("img1", page()).file("img0", page())
                        .param("sid", sessionId).param("name", "Scan").param("ext", ".pdf").param("useRec", "false"))
                .andExpect(status().isOk()).andReturn();

        UUID documentId = UUID.fromString(result.getResponse().getHeader("documentId"));
        FileDescriptor document = context.getBean(DataManager.NAME, DataManager.class)
                .load(LoadContext.create(FileDescriptor.class).setId(documentId));
        // The stored name joins name and ext: "Scan" + ".pdf" gives "Scan.pdf".
        assertEquals("Scan.pdf", document.getName());
        byte[] pdf = context.getBean(FileStorageService.NAME, FileStorageService.class).loadFile(document);
        // ISO-8859-1 maps each byte to exactly one char, so the binary file's first four bytes can
        // be compared with "%PDF".
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        // A random UUID names no session, so the upload must answer 401.
        dispatcher.perform(multipart("/a_dbs").file("img0", page()).param("sid", UUID.randomUUID().toString())
                .param("name", "Scan").param("ext", ".pdf")).andExpect(status().isUnauthorized());
    }

    @Test
    void aFileIsHandedOutForTheSessionItNames() throws Exception {
        FileDescriptor file = context.getBean(Metadata.NAME, Metadata.class).create(FileDescriptor.class);
        file.setName("minutes.txt");
        file.setExtension("txt");
        byte[] content = "minutes".getBytes(StandardCharsets.UTF_8);
        context.getBean(FileStorageService.NAME, FileStorageService.class).saveFile(file, content);
        // The descriptor is committed after the content is saved, so /download can find the file
        // by its id.
        context.getBean(DataManager.NAME, DataManager.class).commit(file);

        byte[] downloaded = dispatcher.perform(get("/download").param("s", sessionId).param("f", file.getId().toString()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        assertArrayEquals(content, downloaded);
        // Without the s parameter the same file is refused with 401.
        dispatcher.perform(get("/download").param("f", file.getId().toString())).andExpect(status().isUnauthorized());
    }

    @Test
    void theUiTestSessionsAreListedOnlyToAnAdministratorsSession() throws Exception {
        // Here a request without a session gets 403, not the 401 of the other controllers.
        dispatcher.perform(get("/uitest/sessions")).andExpect(status().isForbidden());
        dispatcher.perform(get("/uitest/sessions").param("s", sessionId)).andExpect(status().isOk());
    }

    private static byte[] page() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 120×170 RGB image is all black, since a new BufferedImage's pixels start at zero.
        ImageIO.write(new BufferedImage(120, 170, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
