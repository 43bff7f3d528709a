/*
 * A notice that appears when a package document still has documents without complete signature
 * details. It loads the package's documents, fetches their signature details, and skips the dialog
 * only if there is one detail per document and every detail has an attachment. The single OK
 * button calls cancel() rather than confirm().
 */
package com.telsaria.thesis.web.ui.legaldoc.forms;

import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.thesis.web.ui.forms.ConfirmationForm;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class EdmPackageSendingConfirmForm extends ConfirmationForm {

    @Inject
    protected PackageDocService packageDocService;

    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;

    @Override
    protected boolean skipConfirmation(Map<String, Object> params) {
        TsCard card = (TsCard) params.get("card");
        if (card == null) {
            throw new IllegalArgumentException("card is null");
        }

        if (card instanceof PackageDoc) {
            List<Doc> docs = packageDocService.getDocumentsByPackageDoc(card.getId(), View.MINIMAL);
            // Example: 4 documents with 3 details stops at the size check with false. 4 details
            // where one lacks an attachment stops in the loop with false.
            List<EdmSignatureDetails> edmSignatureDetailsList = legalDocIntegrationService.loadEdmSignatureDetailsList(docs);

            // Not all documents were sent/signed yet
            if (edmSignatureDetailsList.size() < docs.size()) return false;

            // Documents were signed, but not sent
            for (EdmSignatureDetails edmSignatureDetails : edmSignatureDetailsList) {
                if (edmSignatureDetails.getAttachment() == null) {
                    return false;
                }
            }
        }
        // Cards that are not packages, and packages that pass both checks, skip the dialog.
        return true;
    }

    @Override
    protected String getTitle() {
        return getMessage("EdmPackageSendingConfirmForm.caption");
    }

    @Override
    protected String getMessageContent() {
        return getMessage("EdmPackageSendingConfirmForm.message");
    }

    @Override
    protected Action[] getButtonActions() {
        return new Action[]{
                new DialogAction(DialogAction.Type.OK, Action.Status.PRIMARY) {
                    @Override
                    public void actionPerform(Component component) {
                        // OK leads to cancel(), so the dialog only informs the user and never
                        // confirms.
                        cancel();
                    }
                }
        };
    }
}
