/*
 * Covers the invoice screens in two tests that share the support's context. The first logs in as
 * admin and asks Security about the invoice and package screens and about creating an AccountDoc.
 * The second commits a new DocKind linked to the simple-document card type and gives it to a fresh
 * AccountDoc. It then opens df$AccountDoc.edit for that document and checks the editor's class,
 * its named components and the corrections datasource in a child context.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.thesis.core.app.ThesisConstants;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.accountdoc.AccountDocEditor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Invoices (df$AccountDoc.edit): without the licence's legal-doc integration the logged-in user may neither open the
 * invoices' screen nor create one (DocflowApp's permissions); the editor itself opens by its id with its invoice
 * fields and the corrections frame's own datasource.
 */
class AccountDocScreensTest extends WebScreensTestSupport {

    @Test
    void withoutTheLicenceInvoicesAreRefused() throws Exception {
        WebScreensTestSupport.loginAdmin(context);
        Security security = context.getBean(Security.NAME, Security.class);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);

        // Both invoice-related screens are refused, and so is creating an AccountDoc.
        assertFalse(security.isScreenPermitted("df$AccountDoc.screen"));
        assertFalse(security.isScreenPermitted("df$PackageDoc.screen"));
        assertFalse(security.isEntityOpPermitted(metadata.getClassNN(AccountDoc.class), EntityOp.CREATE));
        // A screen that stays permitted shows the refusals are specific, not a general denial for
        // this session.
        assertTrue(security.isScreenPermitted("df$OfficeFile.browse"), "other screens stay open");
    }

    @Test
    void theInvoiceEditorOpensWithItsFields() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        AccountDoc doc = metadata.create(AccountDoc.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        DocKind kind = metadata.create(DocKind.class);
        // The random UUID keeps the kind's name unique across runs.
        kind.setName("Invoice " + java.util.UUID.randomUUID());
        // The kind's document type is the card type loaded by its constant id. The kind is
        // committed, and the instance that commit returns is set on the document.
        kind.setDocType(dataManager.load(new LoadContext<>(CardType.class).setId(ThesisConstants.DOC_TYPE_SIMPLE_DOC_ID)));
        doc.setDocKind(dataManager.commit(kind));

        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("df$AccountDoc.edit"), doc, WindowManager.OpenType.THIS_TAB);

        assertInstanceOf(AccountDocEditor.class, editor);
        // Each expected component id is checked separately, with the id as the failure message.
        for (String id : new String[]{"contractorInn", "contractorKpp", "originalDoc", "originalRevisedDoc",
                "originalCorrectionDoc", "acceptanceFrame", "accountDocCorrectionsFrame", "docTransferLogFrame"}) {
            assertNotNull(editor.getComponent(id), id);
        }
        // Only the editor's child contexts are searched, so the check fails if cardCorrectionsDs
        // sits in the editor's own context or if there are no children.
        assertTrue(editor.getDsContext().getChildren().stream().anyMatch(c -> c.get("cardCorrectionsDs") != null),
                "the corrections frame's datasource, in a context of its own");
    }
}
