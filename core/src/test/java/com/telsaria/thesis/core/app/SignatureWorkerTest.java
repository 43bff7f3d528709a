/*
 * Checks that the signature service counts the signature entries of an attachment in two cases.
 * The first count is taken from the signatures XML set on a new, unsaved attachment. The second is
 * taken after the attachment is committed and reloaded, with the XML field cleared on the reloaded
 * copy. The core test context is started once for the class. A security context is set before each
 * test and removed after it, so bean calls run inside a user session.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.workflow.core.entity.Attachment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The signature service lists the signature entries stored with an attachment. */
class SignatureWorkerTest {

    @BeforeAll
    static void start() {
        // Started once for all tests in the class, before any login, so that the beans looked up
        // below exist.
        CoreTestContext.start();
    }

    @BeforeEach
    void login() throws Exception {
        AuthenticationService authenticationService = AppBeans.get(AuthenticationService.NAME);
        // Each test runs under a freshly authenticated session. The next method clears it, so no
        // session leaks between tests.
        AppContext.setSecurityContext(new SecurityContext(authenticationService.login(
                new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession()));
    }

    @AfterEach
    void logout() {
        // Removes the session so a later test class cannot run under it.
        AppContext.setSecurityContext(null);
    }

    @Test
    void theStoredEntriesOfAnAttachmentAreListed() {
        SignatureService service = AppBeans.get(SignatureService.NAME);
        Attachment attachment = AppBeans.<Metadata>get(Metadata.NAME).create(Attachment.class);
        attachment.setName("contract");
        // The XML holds two signatureEntry elements, so the service must return exactly two
        // entities.
        attachment.setSignatures("<signatures><signatureEntry><signature>AA==</signature></signatureEntry>"
                + "<signatureEntry><signature>AQ==</signature></signatureEntry></signatures>");
        assertEquals(2, service.getSignatureEntities(attachment).size());

        DataManager dataManager = AppBeans.get(DataManager.NAME);
        dataManager.commit(attachment);
        Attachment committed = dataManager.load(new LoadContext<>(Attachment.class).setId(attachment.getId()));
        // The loaded copy has its signatures field cleared. The expected count of two can then
        // only come from data other than this in-memory field.
        committed.setSignatures(null);
        assertEquals(2, service.getSignatureEntities(committed).size());
    }
}
