/*
 * Copies a source card's attachments onto a destination card, whatever property name it is handed.
 * The attachments are cloned with all their versions through the card copy service, and the
 * destination's attachment list is created if it is absent. Each clone is then appended unless its
 * file is already attached to the destination.
 */
package com.telsaria.thesis.core.app.copy.processor;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.app.copy.CardCopyAPI;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;
import com.telsaria.thesis.core.remoting.processor.PropertyCopyProcessor;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class CopyAttachmentsFromTemplateProcessor implements PropertyCopyProcessor {

    @Inject
    protected CardCopyAPI cardCopyAPI;

    @Override
    public void copy(Entity srcEntity, Entity dstEntity, String propertyName) throws EntityCopyException {
        Card srcCard = (Card) srcEntity;
        Card dstCard = (Card) dstEntity;

        // A null or empty source list leaves the destination untouched, including a null
        // attachment list there.
        if (CollectionUtils.isNotEmpty(srcCard.getAttachments())) {
            List<CardAttachment> copiedAttachments = cardCopyAPI.cloneAttachmentsWithAllVersions(srcCard.getAttachments(), dstCard);

            List<CardAttachment> attachments = dstCard.getAttachments();
            if (attachments == null) {
                attachments = Lists.newArrayList();
            }
            // Setting the list back hands a newly created list to the card before the adds below.
            dstCard.setAttachments(attachments);

            // files already attached to the destination card are not added twice
            ImmutableSet<FileDescriptor> dstAttachmentsFileDescriptorSet = FluentIterable.from(attachments)
                    .transform(Attachment::getFile)
                    .filter(Predicates.notNull())
                    .toSet();

            // The file set is built once before this loop, so two clones sharing a file are both
            // added. A clone with a null file is always added, since nulls were filtered out of
            // the set.
            for (CardAttachment copiedAttachment : copiedAttachments) {
                if (!dstAttachmentsFileDescriptorSet.contains(copiedAttachment.getFile())) {
                    attachments.add(copiedAttachment);
                }
            }
        }
    }
}
