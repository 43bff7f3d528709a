/*
 * A yes/no confirmation about the response signature decision, read from the card's workflow
 * process variable edmResponseSignatureSignDecision. initVariables stores that decision and
 * whether the card is a package. skipConfirmation and getMessageContent both read those fields, so
 * they depend on it having run first. Yes calls confirm() and No calls cancel().
 */
package com.telsaria.thesis.web.ui.legaldoc.forms;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.web.ui.forms.ConfirmationForm;
import com.telsaria.workflow.core.app.WfService;

import java.util.Map;

import javax.inject.Inject;

public class EdmResponseSignatureConfirmForm extends ConfirmationForm {

    @Inject
    protected WfService wfService;

    protected Boolean edmResponseSignatureSignDecision;
    protected boolean isPackageDoc;

    @Override
    protected void initVariables(Map<String, Object> params) {
        TsCard card = (TsCard) params.get("card");
        if (card == null) {
            throw new IllegalArgumentException("card is null");
        }
        isPackageDoc = card instanceof PackageDoc;
        // A missing variable yields null. Any value stored under this key must be a Boolean, or
        // the cast fails.
        edmResponseSignatureSignDecision = (Boolean) wfService.getProcessVariables(card).get("edmResponseSignatureSignDecision");
    }

    @Override
    protected boolean skipConfirmation(Map<String, Object> params) {
        // The dialog appears only when a decision has been recorded, whether it is true or false.
        return edmResponseSignatureSignDecision == null;
    }

    @Override
    protected String getMessageContent() {
        String message = "";

        // Example: a package with false gives signRejectsMessage, and a single document with true
        // gives signDocMessage. A null decision keeps the empty text, but skipConfirmation returns
        // true in that case.
        if (edmResponseSignatureSignDecision != null) {
            if (isPackageDoc) {
                if (edmResponseSignatureSignDecision) {
                    message = getMessage("EdmResponseSignatureConfirmForm.signDocsMessage");
                } else {
                    message = getMessage("EdmResponseSignatureConfirmForm.signRejectsMessage");
                }
            } else {
                if (edmResponseSignatureSignDecision) {
                    message = getMessage("EdmResponseSignatureConfirmForm.signDocMessage");
                } else {
                    message = getMessage("EdmResponseSignatureConfirmForm.signRejectMessage");
                }
            }
        }

        return message;
    }

    @Override
    protected Action[] getButtonActions() {
        return new Action[]{
                new DialogAction(DialogAction.Type.YES, Action.Status.PRIMARY) {
                    @Override
                    public void actionPerform(Component component) {
                        confirm();
                    }
                },
                new DialogAction(DialogAction.Type.NO) {
                    @Override
                    public void actionPerform(Component component) {
                        cancel();
                    }
                }
        };
    }
}
