/*
 * Loads, filters, copies and picks versions of card attachments. The loading methods query a
 * card's non-deleted attachments through DataService. getAttachmentsToCopy narrows that result by
 * disabled attachment types, and the clone methods make fresh copies bound to another card or task
 * group. The version helpers treat an attachment with no versionOf as the root of a chain and a
 * ThesisCardAttachment whose main flag is true as the chosen version. They choose between root and
 * main version either in memory or with a database query.
 */
package com.telsaria.thesis.web.ui.tools;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.AttachmentTools;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupAttachment;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component(CardAttachmentTools.NAME)
public class CardAttachmentTools {

    public static final String NAME = "thesis_CardAttachmentTools";

    @Inject
    protected Metadata metadata;

    public List<CardAttachment> getAttachmentByCard(Card card) {
        return getAttachmentByCard(card, "attach-edit");
    }

    /**
     * Runs the query from createAttachmentLoadContext with the given view; the single-argument
     * overload uses the "attach-edit" view.
     */
    public List<CardAttachment> getAttachmentByCard(Card card, String viewName) {
        DataService dataService = AppBeans.get(DataService.class);
        return dataService.loadList(createAttachmentLoadContext(card, viewName));
    }

    protected LoadContext<CardAttachment> createAttachmentLoadContext(Card card, String viewName) {
        LoadContext<CardAttachment> ctx = new LoadContext<>(CardAttachment.class);
        ctx.setView(viewName);
        // Only soft-deleted rows (deleteTs set) are left out, so roots and later versions of each
        // chain are all returned.
        ctx.setQueryString("select ca from wf$CardAttachment ca where ca.card.id = :cardId and ca.deleteTs is null")
                .setParameter("cardId", card.getId());
        return ctx;
    }

    public CardAttachment getAttachment(UUID id) {
        return getAttachment(id, "attach-edit");
    }

    public CardAttachment getAttachment(UUID id, String viewName) {
        DataService dataService = AppBeans.get(DataService.class);
        LoadContext<CardAttachment> ctx = new LoadContext<>(CardAttachment.class);
        ctx.setId(id);
        ctx.setView(viewName);
        return dataService.load(ctx);
    }

    /**
     * Drops attachments whose type code is among AttachmentTools' disabled types. If either list
     * is empty, the loaded list comes back unfiltered; otherwise each attachment needs a non-null
     * attach type, because its code is read directly.
     */
    public List<CardAttachment> getAttachmentsToCopy(Card card) {
        List<CardAttachment> cardAttachments = Lists.newArrayList(getAttachmentByCard(card));

        List<String> excludedAttachmentTypes = AppBeans.get(AttachmentTools.class).getDisabledAttachmentTypes();

        if (CollectionUtils.isEmpty(cardAttachments) || CollectionUtils.isEmpty(excludedAttachmentTypes)) {
            return cardAttachments;
        }

        return Lists.newArrayList(Iterables.filter(cardAttachments, new Predicate<CardAttachment>() {
            @Override
            public boolean apply(CardAttachment attachment) {
                return !excludedAttachmentTypes.contains(attachment.getAttachType().getCode());
            }
        }));
    }

    public List<CardAttachment> cloneAttachments(List<CardAttachment> attachments, Card card) {
        return cloneAttachmentsWithMain(attachments, card, false);
    }

    /**
     * With isMainVersionNeed false, every given attachment is cloned in input order. With true,
     * the list is first reduced by getLastOrMainVersion to one entry per root: the main version if
     * one is flagged, else the root. The clones then follow HashMap iteration order. A null card
     * or an empty list yields a new empty list.
     */
    public List<CardAttachment> cloneAttachmentsWithMain(List<CardAttachment> attachments, Card card, boolean isMainVersionNeed) {
        if (card == null || CollectionUtils.isEmpty(attachments)) {
            return new ArrayList<>();
        }

        List<CardAttachment> result = new ArrayList<>();
        if (isMainVersionNeed) {
            attachments = new ArrayList<>(getLastOrMainVersion(attachments, isMainVersionNeed).values());
        }

        for (CardAttachment attachment : attachments) {
            result.add(cloneAttachment(attachment, card));
        }
        return result;
    }

    /**
     * Copies file, name, type, comment and recognized file onto a new attachment for the target
     * card. The version number is reset to 1, and creation time and creator come from the current
     * session.
     */
    protected CardAttachment cloneAttachment(CardAttachment attachment, Card card) {
        CardAttachment newAttachment = AppBeans.get(Metadata.class).create(CardAttachment.class);
        newAttachment.setFile(attachment.getFile());
        newAttachment.setName(attachment.getName());
        newAttachment.setAttachType(attachment.getAttachType());
        newAttachment.setVersionNum(1);
        newAttachment.setComment(attachment.getComment());
        newAttachment.setCard(card);
        newAttachment.setCreateTs(AppBeans.get(TimeSource.class).currentTimestamp());
        // createdBy takes the session user's login, while substitutedCreator takes the
        // current-or-substituted user, so the two differ under substitution.
        newAttachment.setCreatedBy(AppBeans.get(UserSessionSource.class).getUserSession().getUser().getLogin());
        newAttachment.setSubstitutedCreator(AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser());
        newAttachment.setRecognizedFile(attachment.getRecognizedFile());

        if (isCopyMainFlag(newAttachment, attachment, card)) {
            ((ThesisCardAttachment) newAttachment).setMain(((ThesisCardAttachment) attachment).getMain());
        }

        return newAttachment;
    }

    /**
     * The main flag is copied only when both attachments are ThesisCardAttachment and the target
     * card is a Doc; the casts in cloneAttachment depend on this check.
     */
    protected boolean isCopyMainFlag(CardAttachment newAttachment, CardAttachment oldAttachment, Card card) {
        return newAttachment instanceof ThesisCardAttachment && oldAttachment instanceof ThesisCardAttachment && card instanceof Doc;
    }

    /**
     * Unlike the card overload, a null task group or empty list returns null. Version numbers are
     * kept from the source, not reset.
     */
    public List<TaskGroupAttachment> cloneAttachments(List<CardAttachment> attachments, TaskGroup taskGroup) {
        if (taskGroup == null || CollectionUtils.isEmpty(attachments)) {
            return null;
        }
        List<TaskGroupAttachment> result = new ArrayList<>();
        for (CardAttachment attachment : attachments) {
            TaskGroupAttachment newAttachment = metadata.create(TaskGroupAttachment.class);
            newAttachment.setFile(attachment.getFile());
            newAttachment.setName(attachment.getName());
            newAttachment.setAttachType(attachment.getAttachType());
            newAttachment.setComment(attachment.getComment());
            newAttachment.setVersionNum(attachment.getVersionNum());
            newAttachment.setTaskGroup(taskGroup);
            newAttachment.setSubstitutedCreator(AppBeans.get(UserSessionSource.class).
                    getUserSession().getCurrentOrSubstitutedUser());
            result.add(newAttachment);
        }

        return result;
    }

    public Map<java.util.UUID, CardAttachment> getLastVersion(List<CardAttachment> attachments) {
        return getLastOrMainVersion(attachments, false);
    }

    /**
     * Returns one entry per chain, keyed by the root's id. A root is stored under its own id
     * unless that key is taken. With isMainVersionNeed false, non-root versions are skipped, so
     * only roots remain. With true, a main-flagged version is stored under its root's id. Example
     * with root R and main version M: order R, M stores R and then M overwrites it; order M, R
     * stores M and the containsKey check stops R from replacing it. M wins either way.
     */
    public Map<java.util.UUID, CardAttachment> getLastOrMainVersion(List<CardAttachment> attachments, boolean isMainVersionNeed) {
        Map<java.util.UUID, CardAttachment> resultMap = new HashMap<>();
        for (CardAttachment attachment : attachments) {
            if (attachment.getVersionOf() == null || !isMainVersionNeed) {
                if (!resultMap.containsKey(attachment.getId()) && attachment.getVersionOf() == null) {
                    resultMap.put(attachment.getId(), attachment);
                }
            } else {
                CardAttachment version = attachment.getVersionOf();
                if (attachment instanceof ThesisCardAttachment && BooleanUtils.isTrue(((ThesisCardAttachment) attachment).getMain())) {
                    resultMap.put(version.getId(), attachment);
                }
            }
        }

        return resultMap;
    }

    /**
     * A main-flagged attachment passes at once, and a non-main later version fails. A root passes
     * unless the collection holds a main-flagged version of it. Example with root R, main version
     * V1 and plain version V2: R gives false, V1 true, V2 false.
     */
    public boolean isLastOrMainVersion(Collection<? extends CardAttachment> attachments, CardAttachment attachment) {
        if (attachment instanceof ThesisCardAttachment && BooleanUtils.isTrue(((ThesisCardAttachment) attachment).getMain()))
            return true;

        if (attachment.getVersionOf() != null)
            return false;

        for (CardAttachment otherAttachment : attachments) {
            if (otherAttachment.getVersionOf() != null && Objects.equals(otherAttachment.getVersionOf().getId(), attachment.getId())) {
                if (otherAttachment instanceof ThesisCardAttachment && BooleanUtils.isTrue(((ThesisCardAttachment) otherAttachment).getMain())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True only if every attachment to check passes isLastOrMainVersion against the same
     * collection; an empty attachmentsToCheck gives true.
     */
    public boolean isLastOrMainVersions(Collection<? extends CardAttachment> attachments, Collection<? extends CardAttachment> attachmentsToCheck) {
        for (CardAttachment cardAttachment : attachmentsToCheck) {
            if (!isLastOrMainVersion(attachments, cardAttachment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Follows versionOf one level to reach the root. The result is the attachment itself if main,
     * else the root if main, else the first main-flagged version of that root found in the
     * collection, else the root.
     */
    public CardAttachment getLastOrMainVersion(Collection<? extends CardAttachment> attachments, CardAttachment attachment) {
        if (attachment instanceof ThesisCardAttachment && BooleanUtils.isTrue(((ThesisCardAttachment) attachment).getMain()))
            return attachment;

        CardAttachment lastVersion = attachment;
        if (attachment.getVersionOf() != null) {
            lastVersion = attachment.getVersionOf();
            if (lastVersion instanceof ThesisCardAttachment && BooleanUtils.isTrue(((ThesisCardAttachment) lastVersion).getMain())) {
                return lastVersion;
            }
        }

        for (CardAttachment otherAttachment : attachments) {
            if (otherAttachment.getVersionOf() != null && Objects.equals(otherAttachment.getVersionOf().getId(), lastVersion.getId())) {
                if (otherAttachment instanceof ThesisCardAttachment && BooleanUtils.isTrue(((ThesisCardAttachment) otherAttachment).getMain())) {
                    return otherAttachment;
                }
            }
        }

        return lastVersion;
    }

    @Nullable
    public CardAttachment getLastOrMainVersion(CardAttachment attachment, String viewName) {
        LoadContext<CardAttachment> ctx = new LoadContext<>(CardAttachment.class).setView(viewName);
        // The query gathers the attachment, its versions, its siblings under the same root and its
        // root, then keeps rows that are main-flagged or roots and not deleted. The case
        // expression sorts non-roots (0) before roots (1), so the first row is a main version when
        // one exists and the root otherwise. Null is returned when nothing matches.
        ctx.setQueryString("select ca from ts$CardAttachment ca " +
                "left join ca.versionOf ver " +
                "where (ca.id = :attachmentId or ver.id = :attachmentId or ver.id in (select ca2.versionOf.id from ts$CardAttachment ca2 where ca2.id = :attachmentId) " +
                "or ca.id in (select ca3.versionOf.id from ts$CardAttachment ca3 where ca3.id = :attachmentId) ) " +
                "and (ca.main = true or ca.versionOf is null) and ca.deleteTs is null order by case when ca.versionOf is null then 1 else 0 end asc, ver asc")
                .setParameter("attachmentId", attachment.getId());
        List<? extends CardAttachment> result = AppBeans.get(DataService.class).loadList(ctx);
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Filters the given collection of attachments by their attachment types. Leaves attachments which have or do not
     * have the given attachment types depending on {@code incl} parameter.
     *
     * @param attachments     a collection to filter by {@code attachTypeCodes}
     * @param attachTypeCodes attachment type codes that will be used for filtering the given collection of attachments
     * @param incl            if {@code true} then attachments with given {@code attachTypeCodes} will be left.
     *                        If {@code false} then attachments which DO NOT have given attachment types will be left
     */
    public List<CardAttachment> filterByAttachType(Collection<CardAttachment> attachments, Collection<String> attachTypeCodes, boolean incl) {
        List<CardAttachment> filteredAttachments = new ArrayList<>(attachments.size());
        for (CardAttachment cardAttachment : attachments) {
            boolean typeExists = attachTypeCodes.contains(cardAttachment.getAttachType().getCode());
            // Keeps an attachment when its type membership matches incl: with codes {"A"}, an
            // attachment of type "A" is kept for true and dropped for false. Each attachment needs
            // a non-null attach type.
            if ((typeExists && incl) || !(typeExists) && !incl) {
                filteredAttachments.add(cardAttachment);
            }
        }
        return filteredAttachments;
    }

    public List<CardAttachment> sortByMainAndDate(Collection<CardAttachment> attachments) {
        List<CardAttachment> sortedAttachments = new ArrayList<>(attachments);
        // Sorts a copy, leaving the input as it was. Main-flagged items come first, then newest
        // createTs first within each group, so createTs must be non-null. Example: plain items
        // from 10:00 and 11:00 and a main item from 09:00 come out as main, 11:00, 10:00.
        sortedAttachments.sort((o1, o2) -> {
            boolean attachment1IsMain = o1 instanceof ThesisCardAttachment && BooleanUtils.isTrue(((ThesisCardAttachment) o1).getMain());
            boolean attachment2IsMain = o2 instanceof ThesisCardAttachment && BooleanUtils.isTrue(((ThesisCardAttachment) o2).getMain());
            if (attachment1IsMain && !attachment2IsMain)
                return -1;
            else if (attachment2IsMain && !attachment1IsMain)
                return 1;
            else return o2.getCreateTs().compareTo(o1.getCreateTs());
        });

        return sortedAttachments;
    }
}
