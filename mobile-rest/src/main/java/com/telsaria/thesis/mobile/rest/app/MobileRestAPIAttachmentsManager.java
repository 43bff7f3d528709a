package com.telsaria.thesis.mobile.rest.app;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientAttachmentsService;
import com.telsaria.workflow.core.entity.CardAttachment;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(MobileRestAPIAttachmentsManager.NAME)
public class MobileRestAPIAttachmentsManager {

    public static final String NAME = "thesis_mobileRestAPIAttachmentsManager";

    @Inject
    protected MobileClientAttachmentsService mobileClientAttachmentsService;

    @Inject
    protected DataService dataService;

    /**
     * Checks that credentials specified in the SecurityContext has permissions to delete attachment and if it's
     * true - removes attachment.
     *
     * @param cardAttachment which will be deleted if allowed
     * @return true if attachment was deleted, otherwise false
     */
    public boolean deleteCardAttachment(CardAttachment cardAttachment) {
        cardAttachment = reload(cardAttachment);

        if (isCurrentUserCanRemoveAttachment(cardAttachment)) {
            mobileClientAttachmentsService.removeAttachment(cardAttachment);
            return true;
        }
        return false;
    }

    protected boolean isCurrentUserCanRemoveAttachment(CardAttachment cardAttachment) {
        return mobileClientAttachmentsService.isUserCanRemoveAttachment(cardAttachment);
    }

    protected CardAttachment reload(CardAttachment cardAttachment) {
        return dataService.load(new LoadContext<>(CardAttachment.class).setId(cardAttachment.getId()).setView("delete-access"));
    }
}
