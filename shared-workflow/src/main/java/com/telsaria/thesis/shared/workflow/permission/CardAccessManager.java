/*
 * Contract for per-card permission checks that screens use to enable or disable editing of a card,
 * its security frame, roles and attachments. Attachment-level checks receive the attachment in
 * question. CardAccessManagerFactory picks the implementation for a given card.
 */
package com.telsaria.thesis.shared.workflow.permission;

import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Collection;

public interface CardAccessManager<T extends Card> {
    boolean isGlobalEditable();

    boolean isSecurityFrameEditable();

    boolean isCardAttachmentsEditable();

    boolean isRemoveAttachmentEnabled(CardAttachment attachment);

    boolean isAddNewAttachmentVersionEnabled(CardAttachment attachment);

    boolean isAttachmentEditable(CardAttachment attachment);

    boolean isAttachmentMainColumnEnabled();

    boolean isAttachmentSignColumnEnabled();

    boolean isCardRolesEditable();

    boolean isNewVersionMainAttachmentDialogEnabled(Attachment attachment);

    boolean isUserCanSelectMainAttachments();

    boolean isUserCanSelectSignAttachments();

    boolean isStampAttachmentEnabled(CardAttachment attachment);

    /**
     * Names of card properties that the implementation reports as not editable.
     */
    Collection<String> getDisabledProperties();
}
