/*
 * Edits a single card attachment in a window built on the workflow attachment editor. init
 * prepares the frame fields and adds excluded attachment types to the parameters before the parent
 * editor receives them. setItem then disables editing for users who may not change the attachment,
 * and locks the type when the configuration forbids type changes in versions and the attachment
 * belongs to a version chain. Saving requires an uploaded file, which postValidate checks and
 * commitAndClose enforces by validating before it commits.
 */
package com.telsaria.thesis.web.ui.common.attachments;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.gui.app.AttachmentConfig;
import com.telsaria.thesis.web.ui.tools.AttachmentTypeTools;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.gui.app.attachment.AttachmentEditor;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class ThesisCardAttachmentEditor extends AttachmentEditor {
    @Named("frame.name")
    protected TextField name;
    @Named("frame.attachType")
    protected LookupField attachType;
    @Named("frame.comment")
    protected TextArea comment;

    @Inject
    protected UserSession userSession;
    @Inject
    protected TaskmanService taskmanService;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected AttachmentConfig attachmentConfig;
    @Inject
    protected AttachmentTypeTools attachmentTypeTools;

    @Override
    public void init(Map<String, Object> params) {
        initFrameFields();
        // Runs before super.init so that the added entries are already in params when the parent
        // editor gets them.
        attachmentTypeTools.addExcludedAttachmentTypes(params);
        super.init(params);
    }

    protected void initFrameFields() {
        fileNameText.setEditable(false);
        nameText.setRequired(true);
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);

        // A saved attachment stays editable only for an administrator or for the user recorded as
        // its substituted creator.
        if (!isCurrentUserCanUpdateAttachment((Attachment) item)) {
            name.setEnabled(false);
            attachType.setEnabled(false);
            comment.setEnabled(false);
        }

        setAttachTypeEditable();

        // The upload field is hidden rather than left visible but disabled.
        uploadField.setVisible(uploadField.isEnabled());
    }

    protected void setAttachTypeEditable() {
        if (!attachmentConfig.getEnableChangeTypeInVersion()) {
            // When the configuration allows type changes in versions, the type field keeps
            // whatever state the parent editor gave it.
            if (prevVersion != null || !canEditAttachmentType()) {
                attachType.setEditable(false);
            }
        }
    }

    protected boolean canEditAttachmentType() {
        Attachment attachment = getItem();
        if (!(attachment instanceof CardAttachment)) {
            return true;
        } else {
            CardAttachment cardAttachment = (CardAttachment) attachment;
            // The type of an unsaved attachment can be set freely; an attachment that is itself a
            // version of another cannot change type.
            if (PersistenceHelper.isNew(cardAttachment)) {
                return true;
            } else if (cardAttachment.getVersionOf() != null) {
                return false;
            }

            Card card = cardAttachment.getCard();
            // Loads every attachment of the same card with only versionOf, and refuses the change
            // if any of them is a version of this one, so a base attachment that has versions
            // keeps its type.
            LoadContext<CardAttachment> lc = new LoadContext<>(CardAttachment.class);
            lc.setView(new View(CardAttachment.class).addProperty("versionOf"));
            lc.setQueryString("select a from wf$CardAttachment a where a.card.id = :card")
                    .setParameter("card", card.getId());
            List<CardAttachment> attachments = getDsContext().getDataSupplier().loadList(lc);
            for (CardAttachment ca : attachments) {
                if (cardAttachment.equals(ca.getVersionOf())) {
                    return false;
                }
            }
        }

        return true;
    }

    protected boolean isCurrentUserCanUpdateAttachment(Attachment attachment) {
        if (PersistenceHelper.isNew(attachment)) {
            return true;
        }

        User currentUser = userSession.getCurrentOrSubstitutedUser();
        // Administrators pass regardless of who created the attachment; any other user must equal
        // the attachment's substituted creator.
        return userSessionTools.isCurrentUserAdministrator() || currentUser.equals(attachment.getSubstitutedCreator());
    }

    @Override
    protected void postValidate(ValidationErrors errors) {
        super.postValidate(errors);

        // A file with no create date counts as not uploaded, so the required-file message is added
        // in that case too.
        if (fileDs.getItem() == null || fileDs.getItem().getCreateDate() == null) {
            errors.add(messages.getMessage(getClass(), "thesisCardAttachmentEditor.uploadField.requiredMessage"));
        }
    }

    @Override
    public void commitAndClose() {
        // A failed validation returns without committing, which leaves the window open.
        if (!validateAll()) {
            return;
        }

        super.commitAndClose();
    }
}
