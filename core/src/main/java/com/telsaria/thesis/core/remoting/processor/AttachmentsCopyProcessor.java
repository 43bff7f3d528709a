/*
 * Makes the destination card's attachments match the source card's. For each source attachment it
 * finds or creates the destination attachment and its file descriptor, copies both with their copy
 * configurations, links them to the destination card, and saves the file before the attachment. A
 * second pass restores versionOf links once all attachments exist. Finally it deletes destination
 * attachments that are absent from the source list.
 */
package com.telsaria.thesis.core.remoting.processor;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.remoting.EntityCopyAPI;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;
import com.telsaria.thesis.core.utils.PersistenceTools;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachmentsCopyProcessor implements PropertyCopyProcessor {

    @Inject
    private Persistence persistence;

    @Inject
    private PersistenceTools persistenceTools;

    @Inject
    private Metadata metadata;

    @Inject
    private EntityCopyAPI entityCopyAPI;

    private Log log = LogFactory.getLog(AttachmentsCopyProcessor.class);

    private static final String ATTACHMENT_COPY_CONFIG_NAME = "copyConfig_CardAttachment";

    private static final String FILE_DESCRIPTOR_COPY_CONFIG_NAME = "copyConfig_FileDescriptor";


    @Override
    public void copy(Entity srcEntity, Entity dstEntity, String propertyName) throws EntityCopyException {
        Card srcCard = (Card) srcEntity;
        Card dstCard = (Card) dstEntity;

        for (CardAttachment srcAttachment : srcCard.getAttachments()) {
            CardAttachment dstAttachment =
                    persistenceTools.reloadEntity(srcAttachment, "card-remote-store", false);

            if (dstAttachment == null) {
                dstAttachment=metadata.create(CardAttachment.class);
            }

            FileDescriptor srcFile = srcAttachment.getFile();

            FileDescriptor dstFile =
                    persistenceTools.reloadEntity(srcFile, "card-remote-store");

            if(dstFile == null) {
                dstFile=metadata.create(FileDescriptor.class);
            }

            entityCopyAPI.copy(srcFile, dstFile, FILE_DESCRIPTOR_COPY_CONFIG_NAME);
            entityCopyAPI.copy(srcAttachment, dstAttachment, ATTACHMENT_COPY_CONFIG_NAME);

            dstAttachment.setFile(dstFile);
            dstAttachment.setCard(dstCard);

            // The file descriptor is saved first because the attachment saved next refers to it.
            persistenceTools.store(dstFile);
            persistenceTools.store(dstAttachment);
        }

        for (CardAttachment attachment : srcCard.getAttachments()) {
            Attachment versionOf = attachment.getVersionOf();
            // Version links are set only after the first loop, so the earlier version exists at
            // the destination even when it comes later in the list.
            if (versionOf != null) {
                Attachment dstAttachment = persistenceTools.reloadEntity(attachment, View.MINIMAL);
                Attachment reloadedVersionOf = persistenceTools.reloadEntity(versionOf, View.MINIMAL);
                dstAttachment.setVersionOf(reloadedVersionOf);
            }
        }

        //remove excess attachments at card
        if (CollectionUtils.isNotEmpty(dstCard.getAttachments())) {
            // The copy of the list is filtered using the entities' equals. Any destination
            // attachment that does not equal one in the source list is removed, and an empty
            // destination list skips this step.
            ArrayList<CardAttachment> attachmentsToRemove = new ArrayList<>(dstCard.getAttachments());
            attachmentsToRemove.removeAll(srcCard.getAttachments());
            for (CardAttachment attachment : attachmentsToRemove) {
                log.debug("Removing of attachment " + attachment);
                persistenceTools.remove(attachment);
            }
        }
    }
}
