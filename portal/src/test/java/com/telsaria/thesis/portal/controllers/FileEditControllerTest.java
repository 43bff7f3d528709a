/*
 * Tests FileEditController with every service replaced by a dynamic proxy that answers by method
 * name. The first test checks that a new version saved with an empty file name keeps the old
 * descriptor's extension: attachment "Report" plus old extension "docx" gives "Report.docx". The
 * second posts /fileCreate with a session, a card id, the name "README" and the body "notes". It
 * expects status 200 and exactly one saved descriptor, named "README" with an empty extension.
 * Saved descriptors are captured in savedFiles.
 */
package com.telsaria.thesis.portal.controllers;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.AssistantIntegrationService;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.workflow.core.entity.Card;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The office's /edit and /fileCreate: the name and extension of the file an attachment gets. */
class FileEditControllerTest {

    /**
     * JUnit creates a new test instance for each test method, so this list starts empty in each
     * test.
     */
    final List<FileDescriptor> savedFiles = new ArrayList<>();

    @Test
    void aNewVersionSavedWithoutAFileNameKeepsTheOldExtension() {
        // No card is passed, since createNewFileDescriptor is called directly and nothing is
        // loaded.
        FileEditController controller = controller(null);
        ThesisCardAttachment newAttachment = new ThesisCardAttachment();
        newAttachment.setName("Report");
        FileDescriptor old = new FileDescriptor();
        old.setExtension("docx");

        // The empty string is the file name, so the extension has to come from the old descriptor.
        FileDescriptor saved = controller.createNewFileDescriptor(newAttachment, old, "admin", "");

        assertEquals("docx", saved.getExtension());
        assertEquals("Report.docx", saved.getName());
    }

    @Test
    void aFileNamedWithoutADotIsCreatedUnderThatName() throws Exception {
        Card card = new Card();
        FileEditController controller = controller(card);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/fileCreate");
        // Any session id works here, because the fake session service returns the same session for
        // every id.
        request.setParameter("s", UUID.randomUUID().toString());
        request.setParameter("c_id", card.getId().toString());
        request.setParameter("name", "README");
        request.setContent("notes".getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();

        controller.fileCreate(request, response);

        assertEquals(200, response.getStatus());
        assertEquals(1, savedFiles.size());
        assertEquals("README", savedFiles.get(0).getName());
        // "README" has no dot, so the whole string is the name and the extension is empty.
        assertEquals("", savedFiles.get(0).getExtension());
    }

    /** The controller with its services answering from memory: the card loads, a saved file is kept in savedFiles. */
    private FileEditController controller(Card card) {
        User user = new User();
        user.setLogin("admin");
        user.setLoginLowerCase("admin");
        // A session for the user "admin" with no roles and the English locale.
        UserSession session = new UserSession(UUID.randomUUID(), user, Collections.emptyList(), Locale.ENGLISH, false);

        FileEditController controller = new FileEditController();
        controller.userSessionService = fake(UserSessionService.class, (method, args) ->
                "getUserSession".equals(method) ? session : null);
        // load returns the given card only when the LoadContext asks for Card, and null for any
        // other entity. commit returns an empty set, and every other method returns null.
        controller.dataService = fake(DataService.class, (method, args) -> {
            if ("load".equals(method))
                return ((LoadContext<?>) args[0]).getEntityClass() == Card.class ? card : null;
            if ("commit".equals(method))
                return new HashSet<>();
            return null;
        });
        // create builds the requested class through its no-argument constructor, so the controller
        // works with real entity objects.
        controller.metadata = fake(Metadata.class, (method, args) ->
                "create".equals(method) ? ((Class<?>) args[0]).getDeclaredConstructor().newInstance() : null);
        // Every method of the time source returns the current date.
        controller.timeSource = fake(TimeSource.class, (method, args) -> new Date());
        controller.fileStorageService = fake(FileStorageService.class, (method, args) -> {
            // Records each descriptor handed to saveFile so the test can check its name and
            // extension.
            if ("saveFile".equals(method))
                savedFiles.add((FileDescriptor) args[0]);
            return null;
        });
        controller.assistantIntegrationService = fake(AssistantIntegrationService.class, (method, args) -> null);
        return controller;
    }

    /**
     * Lets the lambdas throw checked exceptions, such as those from
     * getDeclaredConstructor().newInstance().
     */
    interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    /**
     * Creates a proxy that implements only the given interface. Each call goes to the answer with
     * the method's name and its arguments, and the arguments are null for a method without
     * parameters. Overloads that share a name get the same answer.
     */
    private static <T> T fake(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answer.answer(method.getName(), args)));
    }
}
