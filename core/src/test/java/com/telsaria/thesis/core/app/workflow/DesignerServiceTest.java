/*
 * Runs the designer service in a started core context as the admin user. An XPDL resource is
 * imported into a design and deployed. The resulting process, its roles, its state names and its
 * outcome messages are then read back from the database and from the messages bean. The same
 * design is exported and imported again so the sources can be compared. A second test stores a
 * design whose assignment module the compiler refuses, and expects deployment to throw.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.app.ThesisDesignService;
import com.telsaria.workflow.core.app.DesignerService;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Designs > Deploy: a design imported from XPDL is compiled and deployed as a process linked to it, with the roles of
 * its participants, its names read from the messages deployed with it; Export then Import gives the design back; a
 * design that does not compile is refused with the compiler's message.
 */
class DesignerServiceTest {

    @BeforeEach
    void login() throws Exception {
        // The core context has to start first, because the authentication bean on the next line is
        // looked up from it.
        CoreTestContext.start();
        AuthenticationService authentication = AppBeans.get(AuthenticationService.NAME);
        // Putting the admin session into the security context lets the services below run as that
        // user; logout clears it so the session does not carry into the next test.
        AppContext.setSecurityContext(new SecurityContext(authentication.login(
                new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession()));
    }

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    @Test
    void deploysAnImportedXpdlDesignAsAProcessWithItsRolesAndExportsIt() throws Exception {
        DesignerService service = AppBeans.get(DesignerService.NAME);
        // The XPDL is read from a classpath resource named review.xpdl that sits next to this
        // class.
        byte[] xpdl = IOUtils.toByteArray(getClass().getResourceAsStream("review.xpdl"));
        Design design = AppBeans.get(ThesisDesignService.class).importXPDLDesign(xpdl, true, true);

        service.deployDesign(design.getId(), null);

        // The fetch join loads the roles inside the transaction, so they can still be read after
        // it ends; being an inner join, it also finds no process that has no roles.
        Proc proc = AppBeans.get(Persistence.class).callInTransaction(em -> em.createQuery(
                "select p from wf$Proc p join fetch p.roles where p.design.id = :id", Proc.class)
                .setParameter("id", design.getId()).getFirstResult());
        // The process key keeps the key form of the design name, unlike the readable names checked
        // below.
        assertEquals("Draft_20review", proc.getJbpmProcessKey());
        assertTrue(proc.getRoles().stream().map(ProcRole::getCode).collect(Collectors.toList()).contains("Reviewer"));
        // the names, not their keys: the process's, its state's and the outcome's (from the messages deployed with it)
        assertEquals("Draft review", proc.getName());
        // The state row is found by its key, and its localized name is compared with the expected
        // text.
        assertEquals("Review draft", AppBeans.get(Persistence.class).callInTransaction(em -> em.createQuery(
                "select s.locName from wf$ProcState s where s.proc.id = :proc and s.name = :state", String.class)
                .setParameter("proc", proc.getId()).setParameter("state", "Review_20draft").getSingleResult()));
        // The outcome message key is the state key and the outcome key joined by a dot.
        assertEquals("Looks good",
                AppBeans.get(Messages.class).getMessage(proc.getMessagesPack(), "Review_20draft.Looks_20good"));

        // Exporting this one design and importing the result must give back exactly one design
        // with the same source.
        Collection<Design> imported = service.importDesigns(service.exportDesigns(Collections.singleton(design)));
        assertEquals(1, imported.size());
        assertEquals(design.getSrc(), imported.iterator().next().getSrc());
    }

    @Test
    void aDesignThatDoesNotCompileIsRefused() {
        // A random six-character suffix gives each run its own design name; the assignment name is
        // one the compiler refuses.
        Design design = storeDesign("Broken" + UUID.randomUUID().toString().substring(0, 6), "Retry EdmSending");
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> AppBeans.get(DesignerService.class).deployDesign(design.getId(), null));
        // The test checks only that the compiler's message is present, not what it says.
        assertFalse(e.getMessage().isEmpty());
    }

    /**
     * Persists a three-module design: Start, an assignment with the given name and role Endorser,
     * and End. Modules are wired by their index, from Start's out terminal to the assignment, and
     * from the assignment's Ok terminal to End.
     */
    private static Design storeDesign(String name, String assignmentName) {
        return AppBeans.get(Persistence.class).callInTransaction(em -> {
            Design design = AppBeans.get(Metadata.class).create(Design.class);
            design.setName(name);
            design.setSrc("{\"working\": {\"modules\": ["
                    + "{\"name\": \"Start\", \"value\": {\"name\": \"Start\"}},"
                    + "{\"name\": \"Assignment\", \"value\": {\"name\": \"" + assignmentName + "\","
                    + " \"role\": \"Endorser\"}},"
                    + "{\"name\": \"End\", \"value\": {\"name\": \"Finished\"}}],"
                    + " \"wires\": ["
                    + "{\"src\": {\"moduleId\": 0, \"terminal\": \"out\"}, \"tgt\": {\"moduleId\": 1, \"terminal\": \"in\"}},"
                    + "{\"src\": {\"moduleId\": 1, \"terminal\": \"Ok\"}, \"tgt\": {\"moduleId\": 2, \"terminal\": \"in\"}}]}}");
            em.persist(design);
            return design;
        });
    }
}
