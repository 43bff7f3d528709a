/*
 * Warns that a card has no attachments. skipConfirmation returns true when attachments exist, or
 * for a PackageDoc when "skipForPackageDoc" is "true". The inherited logic then confirms
 * automatically. Otherwise the dialog shows a single OK button that closes it as cancelled.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.thesis.core.app.ExternalDocEditingService;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.TsCard;

import java.util.Map;

import javax.inject.Inject;

public class AttachmentsNotExistsWarningForm extends ConfirmationForm {
    @Inject
    protected ExternalDocEditingService externalDocEditingService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        getDialogOptions().setWidth("460px");
    }

    @Override
    protected boolean skipConfirmation(Map<String, Object> params) {
        TsCard card = (TsCard) params.get("card");
        // The flag arrives as a String. Boolean.valueOf yields true only for "true"
        // (case-insensitive), and a missing value counts as false.
        boolean skipForPackageDoc = Boolean.valueOf((String) params.get("skipForPackageDoc"));
        // The card is checked only after the flag is read, so a missing card fails with this
        // exception before any service call.
        if (card == null)
            throw new IllegalArgumentException("card is null");

        if (skipForPackageDoc && card instanceof PackageDoc)
            return true;

        return externalDocEditingService.isAttachmentsExists(card);
    }

    @Override
    protected String getTitle() {
        return getMessage("warningTitle");
    }

    @Override
    protected String getMessageContent() {
        return getMessage("attachmentsNotExistsWarning");
    }

    @Override
    protected Action[] getButtonActions() {
        return new Action[] {
                new DialogAction(DialogAction.Type.OK, Action.Status.PRIMARY) {
                    @Override
                    public void actionPerform(Component component) {
                        // OK closes with the "cancel" outcome, so callers treat acknowledging the
                        // warning as not proceeding.
                        cancel();
                    }
                }
        };
    }
}
