/*
 * Checks where the EDM sending form puts its process variables, by giving the form a card through
 * reflection and a WfService proxy that records the variable map of each setProcessVariables call.
 * The first test leaves the card without a process id and expects both variables among the card's
 * initial variables, with nothing sent. The second sets a process id and expects exactly one map
 * sent, with the initial variables left null. A Spring context holding only Messages is placed in
 * AppContext before each test and removed after it, so code that looks up Messages through
 * AppContext finds a bean.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.gui.app.base.TransitionForm;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The EDM sending form's process variables: before the card's process starts they go with the card
 * (its initial variables), afterwards to the running process; the signer is named, and the
 * documents count as prepared for signing unless preparation was turned off for formalized ones
 * not yet prepared.
 */
class EdmSendingTransitionFormTest {

    private AnnotationConfigApplicationContext context;
    /**
     * Collects, in call order, each variables map the proxied WfService receives; the second test
     * compares the whole list, so an extra or reordered call fails it.
     */
    private final List<Map<String, Object>> sentToProcess = new ArrayList<>();

    @BeforeEach
    void setUp() {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        context.refresh();
        AppContext.setApplicationContext(context);
    }

    @AfterEach
    void tearDown() {
        // Cleared before the context is closed, so no later test sees a closed context through the
        // static AppContext.
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void variablesGoWithTheCardUntilItsProcessStarts() throws Exception {
        Doc doc = new Doc();
        EdmSendingTransitionForm form = form(doc);
        form.signerRole = "Approver";
        form.setSignerRoleProcessVariable();
        form.signingPreparation = false;
        form.cardHasFormalizedDocuments = true;
        // Preparation off, formalized documents present and argument false: the test expects
        // edmSendingSigningPrepared to be FALSE.
        form.setSigningPreparationProcessVariable(false);

        // The new Doc has no process id, so both values must land in the card's initial variables.
        assertEquals("Approver", doc.getInitialProcessVariables().get("signerRole"));
        assertEquals(Boolean.FALSE, doc.getInitialProcessVariables().get("edmSendingSigningPrepared"));
        assertTrue(sentToProcess.isEmpty());
    }

    @Test
    void aStartedProcessGetsTheVariables() throws Exception {
        Doc doc = new Doc();
        doc.setJbpmProcessId("endorsement.7");
        EdmSendingTransitionForm form = form(doc);
        form.signingPreparation = false;
        form.cardHasFormalizedDocuments = true;
        // The same flags with argument true: the test expects edmSendingSigningPrepared to be true
        // and sent to the running process.
        form.setSigningPreparationProcessVariable(true);
        // A blank signer role: the expected list holds only the signing-prepared map, so this call
        // must send nothing.
        form.signerRole = " ";
        form.setSignerRoleProcessVariable();

        assertNull(doc.getInitialProcessVariables());
        assertEquals(List.of(Map.of("edmSendingSigningPrepared", true)), sentToProcess);
    }

    private EdmSendingTransitionForm form(Card card) throws Exception {
        EdmSendingTransitionForm form = new EdmSendingTransitionForm();
        // The card field is declared on TransitionForm, not on the subclass, so it is looked up
        // there and made accessible before it is set.
        Field cardField = TransitionForm.class.getDeclaredField("card");
        cardField.setAccessible(true);
        cardField.set(form, card);
        form.wfService = (WfService) Proxy.newProxyInstance(WfService.class.getClassLoader(),
                new Class<?>[]{WfService.class}, (proxy, method, args) -> {
                    if ("setProcessVariables".equals(method.getName())) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> variables = (Map<String, Object>) args[1];
                        sentToProcess.add(variables);
                        return null;
                    }
                    // Any other WfService call fails the test, so these paths may use no other
                    // service method.
                    throw new UnsupportedOperationException(method.getName());
                });
        return form;
    }
}
