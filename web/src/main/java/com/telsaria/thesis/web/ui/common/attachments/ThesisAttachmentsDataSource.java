/*
 * Presents the card attachments of a datasource as a tree of versions and moves the sign flag
 * between attachments as that tree changes. Every collection change rebuilds a parent-to-children
 * multimap from each item's versionOf, lifts any child flagged main above its old parent, and
 * stores the inverse as a child-to-parent multimap; the tree queries below read only these two
 * maps. The same listener records a single added item so that a later update of it can settle its
 * sign, while removals and versionOf edits pass the sign on to a related attachment.
 */
package com.telsaria.thesis.web.ui.common.attachments;

import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.gui.data.impl.HierarchicalDatasourceImpl;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;

public class ThesisAttachmentsDataSource<T extends ThesisCardAttachment> extends HierarchicalDatasourceImpl<T, UUID> {

    /**
     * Maps each top-level attachment to its children; an item whose parent is not loaded is stored
     * as a key with a null child, so value lists can hold nulls.
     */
    protected Multimap<T, T> parentAttachmentsMap;
    /**
     * Inverse of parentAttachmentsMap, from child to parent; the null children of plain roots
     * become null keys, so a root looks up an empty list.
     */
    protected Multimap<T, T> attachmentsParentMap;
    /**
     * Scratch map for the main-attachment lift; after a rebuild it is also the same object held in
     * attachmentsParentMap, because invertFrom writes into it and returns it.
     */
    protected Multimap<T, T> buff = ArrayListMultimap.create();
    /**
     * Set only when an ADD event carries exactly one item, and cleared once handleAddedAttachment
     * has processed that item.
     */
    protected ThesisCardAttachment lastAddedAttachment;

    public ThesisAttachmentsDataSource() {
        init();
    }

    protected void init() {
        addCollectionChangeListener(e -> {
            // The maps are rebuilt before the branches below so that isRoot and getChildren in the
            // handlers see the new collection.
            updateAttachmentHierarchyMaps(getItems());
            switch (e.getOperation()) {
                case ADD:
                    if (e.getItems().size() == 1) {
                        lastAddedAttachment = (ThesisCardAttachment) e.getItems().get(0);
                    }
                    break;
                case REMOVE:
                    onRemoveAttachments(e.getItems());
                    break;
                case UPDATE:
                    // An UPDATE of the single item that was just added is where its sign gets
                    // settled, not the ADD itself.
                    handleAddedAttachment(e.getItems());
                    break;
            }
        });

        addItemPropertyChangeListener(e -> {
            if (e.getProperty().equals("versionOf")) {
                onVersionOfChanged(e.getItem(), e.getPrevValue(), e.getValue());
            }
        });
    }

    protected void updateAttachmentHierarchyMaps(Collection<T> items) {
        parentAttachmentsMap = ArrayListMultimap.create();
        attachmentsParentMap = ArrayListMultimap.create();
        buff.clear();

        for (T item : items) {
            T parent = (T) item.getVersionOf();
            // The parent is looked up by id in this datasource's own data so that the key is the
            // instance the tree returns. A versionOf that is not loaded leaves the item at the top
            // level. For example, A, B versionOf A, and C versionOf A give A -> [null, B, C] in
            // item order.
            if (parent != null && data.get(parent.getId()) != null) {
                parentAttachmentsMap.put(data.get(parent.getId()), item);
            } else {
                parentAttachmentsMap.put(item, null);
            }
        }

        setMainAttachmentToHierarchyTop();

        // buff is empty here because the lift cleared it, so the inverse holds only the current
        // hierarchy.
        attachmentsParentMap = Multimaps.invertFrom(parentAttachmentsMap, buff);
    }

    /**
     * With A -> [null, B, C] and B flagged main, buff gets B -> [null, B, C], then A is added and
     * B's link to itself is removed. This gives B -> [null, C, A], and key A is dropped.
     */
    protected void setMainAttachmentToHierarchyTop() {
        Set<T> parentKeysToDelete = Sets.newHashSet();
        for (T key : parentAttachmentsMap.keySet()) {
            Collection<T> children = parentAttachmentsMap.get(key);
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }

            // If several children are flagged main, the first one found wins; the nulls of plain
            // roots are skipped.
            T mainAttachment = Iterables.tryFind(children, item -> item != null && item.getMain())
                    .orNull();

            if (mainAttachment != null) {
                buff.putAll(mainAttachment, parentAttachmentsMap.get(key));
                buff.put(mainAttachment, key);
                buff.remove(mainAttachment, mainAttachment);
                parentKeysToDelete.add(key);
            }
        }

        // Keys are removed after the loop, because removing them while iterating keySet would
        // break that iteration.
        for (T key : parentKeysToDelete) {
            parentAttachmentsMap.removeAll(key);
        }

        parentAttachmentsMap.putAll(buff);
        buff.clear();
    }

    protected void handleAddedAttachment(List<T> updatedAttachments) {
        if (CollectionUtils.isEmpty(updatedAttachments)) {
            return;
        }

        // Anything other than a one-item update that matches the recorded item leaves
        // lastAddedAttachment set for a later event.
        if (updatedAttachments.size() > 1) {
            return;
        }

        if (!updatedAttachments.get(0).equals(lastAddedAttachment)) {
            return;
        }

        // A new root with children takes the sign from its first signed child, which then loses
        // it. A root with no children keeps its sign, and an added item that is not a root ends up
        // unsigned.
        if (isRoot(lastAddedAttachment.getId())) {
            Collection<UUID> children = getChildren(lastAddedAttachment.getId());
            if (!children.isEmpty()) {
                lastAddedAttachment.setSign(false);
                for (UUID childrenId : children) {
                    ThesisCardAttachment childrenAttachment = getItemNN(childrenId);
                    Boolean sign = childrenAttachment.getSign();
                    if (BooleanUtils.isTrue(sign)) {
                        lastAddedAttachment.setSign(true);
                        childrenAttachment.setSign(false);
                        break;
                    }
                }
            }

        } else {
            lastAddedAttachment.setSign(false);
        }

        lastAddedAttachment = null;
    }

    protected void onRemoveAttachments(List<T> cardAttachments) {
        for (T cardAttachment : cardAttachments) {
            // Only a removed main attachment hands its sign back to the attachment it was a
            // version of.
            if (BooleanUtils.isTrue(cardAttachment.getMain())) {
                Attachment versionOf = cardAttachment.getVersionOf();
                if (versionOf instanceof ThesisCardAttachment) {
                    ((ThesisCardAttachment) versionOf).setSign(cardAttachment.getSign());
                }
            }
        }
    }

    protected void onVersionOfChanged(T cardAttachment, Object prevValue, Object value) {
        // Detaching an item from the group that prevValue headed copies that head's sign onto the
        // item; isRoot reads the maps from the last collection change.
        if (value == null && prevValue instanceof ThesisCardAttachment) {
            ThesisCardAttachment prevLastVersion = (ThesisCardAttachment) prevValue;
            if (isRoot(prevLastVersion.getId())) {
                cardAttachment.setSign(prevLastVersion.getSign());
            }
        }
    }

    @Override
    public Collection<UUID> getChildren(UUID itemId) {
        T item = getItem(itemId);
        // getSortedItemIds drops the null child placed for a plain root, so a root with no
        // versions returns an empty list.
        return item != null && !CollectionUtils.isEmpty(parentAttachmentsMap.get(item))
                ? getSortedItemIds(parentAttachmentsMap.get(item))
                : Collections.emptyList();
    }

    @Override
    public UUID getParent(UUID itemId) {
        T item = getItem(itemId);
        if (item == null) {
            return null;
        }

        // The first recorded parent is taken; a root has no entry and yields null.
        T parent = Iterables.getFirst(attachmentsParentMap.get(item), null);
        return parent == null ? null : parent.getId();
    }

    @Override
    public Collection<UUID> getRootItemIds() {
        // The maps stay null until the first collection change, so an empty tree is reported until
        // then.
        if (parentAttachmentsMap == null) {
            return Collections.emptyList();
        }

        return getSortedItemIds(parentAttachmentsMap.keySet());
    }

    protected Collection<UUID> getSortedItemIds(Iterable<T> attachments) {
        // With no sort set (sortInfos null), every pair compares equal and the stable sort keeps
        // the input order; the entity comparator is created once per call, on first use.
        Ordering<T> ordering = new Ordering<T>() {
            Comparator<T> c;

            Comparator<T> getEntityComparator() {
                if (c == null) {
                    c = createEntityComparator();
                }
                return c;
            }

            @Override
            public int compare(T left, T right) {
                return sortInfos == null ? 0 : getEntityComparator().compare(left, right);
            }
        };

        // Nulls are removed before sorting so that the comparator never receives them.
        attachments = StreamSupport.stream(attachments.spliterator(), false)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        List<T> sortedEntities = ordering.sortedCopy(attachments).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return sortedEntities.stream().map(BaseUuidEntity::getId).collect(Collectors.toList());
    }

    @Override
    public boolean isRoot(UUID itemId) {
        T item = getItem(itemId);
        // Any key counts as a root, including a key that is also listed as another item's child.
        return item != null && Sets.newHashSet(parentAttachmentsMap.keySet()).contains(item);
    }

    @Override
    public boolean hasChildren(UUID itemId) {
        T item = getItem(itemId);
        if (item == null) {
            return false;
        }
        // A plain root's list holds a single null, so children are counted only after nulls are
        // filtered out.
        return (!CollectionUtils.isEmpty(parentAttachmentsMap.get(item))
                && !Iterables.isEmpty(parentAttachmentsMap.get(item).stream()
                .filter(Predicates.notNull()::apply)
                .collect(Collectors.toList())));
    }

    public void setMainAttachment(UUID attachmentId) {
        setMainAttachment(attachmentId, true);
    }

    /**
     * With main true, the item becomes head of its group: it takes the sign from its current
     * parent, which loses both sign and main, and every other child of that head is unmarked. The
     * maps are not rebuilt here, so the tree changes on the next collection change.
     */
    public void setMainAttachment(UUID attachmentId, boolean main) {
        T attachment = getItem(attachmentId);
        if (attachment == null) {
            return;
        }

        if (!main) {
            attachment.setMain(false);
            onResetAttachmentMain(attachment);

            return;
        }

        ThesisCardAttachment root = getItem(getParent(attachment.getId()));
        // With no parent, the attachment itself is taken as the head, and only its other children
        // are unmarked.
        if (root == null) {
            root = attachment;

        } else {
            attachment.setSign(root.getSign());

            root.setSign(false);
            root.setMain(false);
        }

        for (UUID id : getChildren(root.getId())) {
            if (!attachment.getId().equals(id)) {
                getItemNN(id).setMain(false);
            }
        }

        attachment.setMain(true);
    }

    public UUID getParentAttachmentId(ThesisCardAttachment attachment) {
        UUID parentId = getParent(attachment.getId());
        if (parentId == null) {
            // then current attachment is root
            parentId = attachment.getId();
        }

        return parentId;
    }

    /**
     * Only an item that is a version of another passes its sign on, to its first child in sorted
     * order; the maps still reflect the state before main was reset.
     */
    protected void onResetAttachmentMain(T attachment) {
        if (attachment.getVersionOf() != null) {
            Collection<UUID> children = getChildren(attachment.getId());
            if (!children.isEmpty()) {
                getItemNN(children.iterator().next()).setSign(attachment.getSign());
                attachment.setSign(false);
            }
        }
    }
}
