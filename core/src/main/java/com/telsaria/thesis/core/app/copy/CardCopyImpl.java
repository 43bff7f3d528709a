/*
 * Copies card data between cards and duplicates a card's attachments along with their version
 * chains. copyCard looks up a named copy-configuration bean, has EntityCopyAPI fill the target
 * from the source, and records the source on the result. cloneAttachmentsWithAllVersions first
 * groups the given attachments under the attachment they are versions of. It then creates one new
 * ThesisCardAttachment per group head and one per older version, each bound to the target card,
 * with every older copy pointing at its head's copy.
 */
package com.telsaria.thesis.core.app.copy;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.remoting.EntityCopyAPI;
import com.telsaria.thesis.core.remoting.EntityCopyConfig;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(CardCopyAPI.NAME)
public class CardCopyImpl implements CardCopyAPI {

    @Inject
    protected EntityCopyAPI entityCopyAPI;

    private static final Log log = LogFactory.getLog(CardCopyImpl.class);

    @Override
    public <T extends TsCard> T copyCard(T cardFrom, T cardTo, String configBeanName) {
        EntityCopyConfig copyConfig = AppBeans.get(configBeanName);

        // When the named config lookup yields null, the copy is skipped and cardTo is returned
        // unchanged after logging.
        if (copyConfig == null) {
            log.error(String.format("Copy config with name %s not found", configBeanName));
            return cardTo;
        }

        try {
            // The target is replaced by the instance EntityCopyAPI returns, and copyFrom is set on
            // that instance, so callers must use the returned card.
            cardTo = entityCopyAPI.copy(cardFrom, cardTo, copyConfig, false);
            cardTo.setCopyFrom(cardFrom);
        } catch (EntityCopyException e) {
            // Copy failures are logged with the full stack trace and rethrown unchecked, so unlike
            // a missing config they abort the caller.
            log.error(
                    String.format("Error while copying entity %s using config %s \n", cardTo, configBeanName) +
                            ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(String.format("Error while copying entity %s using config %s", cardTo, configBeanName), e);
        }
        return cardTo;
    }

    @Override
    public List<CardAttachment> cloneAttachmentsWithAllVersions(List<CardAttachment> attachments, Card card) {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        List<CardAttachment> copyAttachments = new ArrayList<>(attachments.size());
        // fill map for find versions of attachments
        Map<Attachment, List<CardAttachment>> map = new HashMap<>();
        // Keys are version heads. An attachment with a versionOf is filed under the attachment it
        // references; one without becomes a key itself. For example, A (no versionOf) plus B and C
        // (both versionOf A) give {A: [B, C]}. A head reached only through versionOf is still
        // copied even if it is absent from the input list.
        for (CardAttachment attachment : attachments) {
            Attachment lastVersion = attachment.getVersionOf();
            if (lastVersion != null) {
                List<CardAttachment> oldVersions = map.get(lastVersion);
                if (oldVersions == null) {
                    oldVersions = new ArrayList<>();
                }
                oldVersions.add(attachment);
                map.put(lastVersion, oldVersions);
                continue;
            }
            // computeIfAbsent keeps an existing list, so a head seen after its versions keeps
            // them, and a head listed twice yields only one copy.
            map.computeIfAbsent(attachment, k -> new ArrayList<>());
        }

        // create attachments
        for (Map.Entry<Attachment, List<CardAttachment>> entry : map.entrySet()) {
            // Iteration follows HashMap order, so the result is not in input order; for {A: [B,
            // C]} it holds A', then B' and C', both with versionOf A'. Every key and version must
            // be a ThesisCardAttachment, or the casts below throw ClassCastException.
            ThesisCardAttachment copyLastVersion = metadata.create(ThesisCardAttachment.class);

            copyLastVersion.setCard(card);
            copyLastVersion.copyFrom((ThesisCardAttachment) entry.getKey(), false, false);
            copyAttachments.add(copyLastVersion);

            // copy old versions, linking them to the copied last version
            for (CardAttachment oldVersion : entry.getValue()) {
                ThesisCardAttachment copyOldVersion = metadata.create(ThesisCardAttachment.class);
                copyOldVersion.setCard(card);
                copyOldVersion.setVersionOf(copyLastVersion);
                copyOldVersion.copyFrom((ThesisCardAttachment) oldVersion, false, false);
                copyAttachments.add(copyOldVersion);
            }
        }
        return copyAttachments;
    }
}
