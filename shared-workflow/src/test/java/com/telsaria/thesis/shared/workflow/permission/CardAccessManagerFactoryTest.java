/*
 * Checks that CardAccessManagerFactory hands out the access manager class that fits each card
 * type, and that the document manager ties EDM field editability to the document's state. setUp
 * builds a small Spring context with the real factory, the managers and the session beans, fills
 * the services of other tiers with do-nothing proxies from empty, and installs that context and a
 * security context in AppContext so that AppBeans lookups and session-dependent code work.
 * tearDown clears both from AppContext before closing the context, so no later test finds them.
 */
package com.telsaria.thesis.shared.workflow.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSourceImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.ArchiveConstraints;
import com.telsaria.thesis.core.app.AttachmentTools;
import com.telsaria.thesis.core.app.DocService;
import com.telsaria.thesis.core.app.UserSessionToolsImpl;
import com.telsaria.thesis.core.app.stamp.StampService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class CardAccessManagerFactoryTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void setUp() {
        context = new AnnotationConfigApplicationContext();
        // The factory and the four manager classes are real beans here; only the services they
        // call are replaced by proxies.
        context.register(CardAccessManagerFactory.class, DefaultCardAccessManager.class, DefaultDocAccessManager.class,
                DocAccessManager.class, TaskAccessManager.class, UserSessionSourceImpl.class, UserSessionToolsImpl.class);
        // Services of other tiers, answered with empty results.
        context.registerBean(DocService.class, () -> empty(DocService.class));
        context.registerBean(Metadata.class, () -> empty(Metadata.class));
        context.registerBean(AttachmentTools.class, () -> empty(AttachmentTools.class));
        context.registerBean(ArchiveConstraints.class, () -> empty(ArchiveConstraints.class));
        // Registered under its NAME constant, so a lookup by that bean name finds the proxy.
        context.registerBean(StampService.NAME, StampService.class, () -> empty(StampService.class));
        context.refresh();
        // AppContext gets the context only after refresh, so AppBeans.get in the tests resolves
        // fully built beans.
        AppContext.setApplicationContext(context);
        // The session has a random user id, the role EdmCuratorRole and the English locale, and it
        // stays in place for all tests of the class.
        AppContext.setSecurityContext(new SecurityContext(new UserSession(UUID.randomUUID(), new User(),
                List.of("EdmCuratorRole"), Locale.ENGLISH, false)));
    }

    @AfterAll
    static void tearDown() {
        AppContext.setSecurityContext(null);
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void factoryHandsTheManagerThatFitsTheCard() {
        CardAccessManagerFactory factory = AppBeans.get(CardAccessManagerFactory.NAME);
        Map<String, Object> params = Collections.emptyMap();

        // Comparing getClass exactly means that even a subclass of the expected manager would fail
        // the check.
        assertEquals(DocAccessManager.class, factory.getCardAccessManager(new SimpleDoc(), params).getClass());
        assertEquals(DefaultDocAccessManager.class, factory.getCardAccessManager(new Doc(), params).getClass());
        assertEquals(TaskAccessManager.class, factory.getCardAccessManager(new Task(), params).getClass());
        assertEquals(DefaultCardAccessManager.class, factory.getCardAccessManager(new Card(), params).getClass());
    }

    @Test
    void edmFieldsAreEditableOnlyWhileTheDocumentIsInInboundProcessing() {
        CardAccessManagerFactory factory = AppBeans.get(CardAccessManagerFactory.NAME);
        SimpleDoc doc = new SimpleDoc();

        // The state is written with commas around it, the form in which this test feeds states to
        // the manager.
        doc.setState(",InboundProcessing,");
        DocAccessManager<SimpleDoc> manager = (DocAccessManager<SimpleDoc>) factory.<SimpleDoc>getCardAccessManager(doc, Collections.emptyMap());
        assertTrue(manager.isEdmDocumentFieldsEditable());

        // The same manager is reused after the state change, so editability must be read from the
        // document on each call rather than fixed when the manager was made.
        doc.setState(",Registered,");
        assertFalse(manager.isEdmDocumentFieldsEditable());
    }

    @SuppressWarnings("unchecked")
    private static <T> T empty(Class<T> type) {
        // Each proxy call is answered from the method's return type: false for boolean, an empty
        // list for List types, zero for other primitives and null for everything else.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            // Object methods get identity equality and an identity hash so Spring can keep the
            // proxies in collections, and toString returns the interface name.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            // The boolean case must come before the general primitive case, because a zero cannot
            // be returned for a boolean method.
            if (result == boolean.class) {
                return false;
            }
            if (List.class.isAssignableFrom(result)) {
                return Collections.emptyList();
            }
            return result.isPrimitive() ? 0 : null;
        });
    }
}
