/*
 * Checks that a CardRoleAssignmentsDelegate built without a collectors map finds, for a card role,
 * the assignment of the role's user that the data service loads. The context registers the beans
 * the delegate relies on, using proxies for the process info, user session and data services. The
 * data service proxy answers every call with a one-element list holding the assignment. After
 * init, that same assignment must be mapped to the role whose user it shares.
 */
package com.telsaria.thesis.web.app.cardroles;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.global.ResourcesImpl;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.core.sys.AbstractViewRepository;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertSame;

class CardRoleAssignmentsDelegateTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own context, which
     * tearDown closes.
     */
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

    @AfterEach
    void tearDown() {
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void withoutACollectorsMapTheStandardCollectorLoadsTheAssignments() {
        User user = new User();
        Assignment assignment = new Assignment();
        assignment.setUser(user);
        MetadataImpl metadata = new MetadataImpl();
        context.registerBean(Metadata.NAME, Metadata.class, () -> metadata);
        context.registerBean(ResourcesImpl.class);
        // An anonymous subclass turns the abstract repository into a concrete bean without
        // overriding anything.
        context.registerBean(ViewRepository.NAME, ViewRepository.class, () -> new AbstractViewRepository() {});
        // Answers null to every method call.
        context.registerBean("thesis_ProcessInfoService", ProcessInfoService.class, () -> stub(ProcessInfoService.class, null));
        context.registerBean(UserSessionSource.NAME, UserSessionSource.class, () -> stub(UserSessionSource.class, null));
        // Whatever query the delegate runs, the data service returns a list with the one
        // assignment; the list is a fresh ArrayList, so the caller may change it.
        context.registerBean(DataService.NAME, DataService.class,
                () -> stub(DataService.class, new ArrayList<>(Collections.singletonList(assignment))));
        context.refresh();
        // Set after refresh, so that the delegate's bean lookups find the stubs.
        AppContext.setApplicationContext(context);

        Proc proc = new Proc();
        proc.setCode("Endorsement");
        Card card = new Card();
        card.setProc(proc);
        CardRole role = new CardRole();
        role.setUser(user);
        List<CardRole> roles = new ArrayList<>(Collections.singletonList(role));
        CardRoleAssignmentsDelegate delegate = new CardRoleAssignmentsDelegate(card, roles);
        // The map read below is asserted only after init has run.
        delegate.init();

        // assertSame requires the very instance the data service returned, found under the role
        // whose user matches the assignment's.
        assertSame(assignment, delegate.getCardRoleAssignmentMap().get(role));
    }

    /** Answers every call of the interface with the given value. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object answer) {
        // Object methods answer by identity, so the proxy can serve as a bean and as a key in
        // hash-based collections; any other method returns answer, which must fit its return type,
        // because null returned for a primitive return type throws NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "hashCode": return System.identityHashCode(proxy);
                // args[0] is the object being compared.
                case "equals": return proxy == args[0];
                case "toString": return type.getName();
                default: return answer;
            }
        });
    }
}
