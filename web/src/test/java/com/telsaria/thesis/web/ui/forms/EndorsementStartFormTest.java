/*
 * Checks EndorsementStartForm's required-role string and visible-role list for combinations of EDM
 * sending, non-formalized documents and registration. Each form gets a fresh Doc through
 * TransitionForm's reflected card field and also through its own doc field, and the two flags are
 * set directly on the form. A Spring context holding only Messages sits in AppContext around each
 * test.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.workflow.gui.app.base.TransitionForm;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The endorsement start form's roles: sending the document to EDM makes the approver required
 * instead of "approver or endorsement", and adds the EDM curator (for a non-formalized document)
 * and the secretary (for an unregistered one); the roles shown follow the same rules.
 */
class EndorsementStartFormTest {

    /**
     * The role string passed to getRequiredRolesStr in every case; with EDM sending off, the test
     * expects it back unchanged.
     */
    private static final String REQUIRED = "Initiator, Approver|Endorsement";

    private AnnotationConfigApplicationContext context;

    @BeforeEach
    void setUp() {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        context.refresh();
        AppContext.setApplicationContext(context);
    }

    @AfterEach
    void tearDown() {
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void sendingToEdmChangesTheRequiredRoles() throws Exception {
        assertEquals(REQUIRED, form(false, true, false).getRequiredRolesStr(REQUIRED));
        // EDM on, non-formalized documents and unregistered: the alternative becomes Approver
        // alone, and EdmCurator and Secretary are appended in that order.
        assertEquals("Initiator, Approver, EdmCurator, Secretary", form(true, true, false).getRequiredRolesStr(REQUIRED));
        // EDM on, formalized documents only and registered: neither extra role is added.
        assertEquals("Initiator, Approver", form(true, false, true).getRequiredRolesStr(REQUIRED));
    }

    @Test
    void theShownRolesFollowTheDocument() throws Exception {
        // Without EDM, an unregistered document still shows Secretary among the visible roles,
        // although the required string stays unchanged.
        assertEquals(List.of("Initiator", "Endorsement", "Approver", "Secretary"), form(false, true, false).getVisibleRoles());
        // A registered document shows no Secretary, while EDM with non-formalized documents shows
        // EdmCurator.
        assertEquals(List.of("Initiator", "Endorsement", "Approver", "EdmCurator"), form(true, true, true).getVisibleRoles());
        assertEquals(List.of("Initiator", "Endorsement", "Approver"), form(true, false, true).getVisibleRoles());
    }

    private EndorsementStartForm form(boolean sendingToEdm, boolean nonFormalizedDocuments, boolean registered) throws Exception {
        Doc doc = new Doc();
        doc.setRegistered(registered);
        EndorsementStartForm form = new EndorsementStartForm();
        Field card = TransitionForm.class.getDeclaredField("card");
        card.setAccessible(true);
        card.set(form, doc);
        // The same Doc is set as both card and doc, so either field gives the form the same
        // document.
        form.doc = doc;
        form.isSendingToEdm = sendingToEdm;
        form.cardHasNonFormalizedDocuments = nonFormalizedDocuments;
        return form;
    }
}
