/*
 * A confirmation dialog that appears for a package document only while PackageDocService still
 * counts unregistered documents in it. Any other kind of card skips the dialog. The title and the
 * text come from message keys.
 */
package com.telsaria.thesis.web.ui.legaldoc.forms;

import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.web.ui.forms.ConfirmationForm;

import java.util.Map;

import javax.inject.Inject;

public class EdmPackageRegistrationConfirmForm extends ConfirmationForm {

    @Inject
    protected PackageDocService packageDocService;

    @Override
    protected boolean skipConfirmation(Map<String, Object> params) {
        TsCard card = (TsCard) params.get("card");
        if (card == null) {
            throw new IllegalArgumentException("card is null");
        }

        if (card instanceof PackageDoc) {
            Long unregisteredDocCount = packageDocService.getUnregisteredDocCountInPackageDoc(card.getId());
            // Example: a count of 3 makes this false, so the dialog is shown; a count of 0 skips
            // it.
            return unregisteredDocCount == 0;
        }
        return true;
    }

    @Override
    protected String getTitle() {
        return getMessage("EdmPackageRegistrationConfirmForm.caption");
    }

    @Override
    protected String getMessageContent() {
        return getMessage("EdmPackageRegistrationConfirmForm.message");
    }
}
