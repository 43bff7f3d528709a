/*
 * Builds the tree of printable items for a set of cards. Each card the user may read is reloaded
 * with the "doc-print" view, and if it has attachments it becomes a document node with one child
 * node per attachment. When the parents map names a parent card, the card's node goes under a node
 * for that parent, and that parent node becomes the root instead. setCards, and setParents if
 * nesting is wanted, must be called before the tree loads; with no cards the tree is empty. The
 * PrintItem parent and child links are built alongside the Node children, so both structures
 * describe the same tree.
 */
package com.telsaria.thesis.web.ui.docprint;

import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.data.impl.AbstractTreeDatasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.print.AttachmentPrintItem;
import com.telsaria.thesis.core.entity.print.DocumentPrintItem;
import com.telsaria.thesis.core.entity.print.PrintItem;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PrintTreeDatasource extends AbstractTreeDatasource<PrintItem, UUID> {
    private Set<Card> cards;
    /**
     * The session is fetched once, when the datasource is constructed.
     */
    protected UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
    /**
     * Maps a card id to that card's parent card; null means every loaded card is placed as a root.
     */
    private Map<UUID, Card> parents = null;

    /**
     * Parent card nodes by card id, rebuilt on each load so each parent node is created once per
     * load and reused by its children.
     */
    public Map<UUID, Node<PrintItem>> documentMap = new HashMap<UUID, Node<PrintItem>>();

    /**
     * Always false, because the tree is built for display and printing, not editing.
     */
    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    protected Tree<PrintItem> loadTree(Map<String, Object> params) {
        Tree<PrintItem> printItemTree = new Tree<PrintItem>();

        // Null cards produce an empty root list rather than an error.
        if (cards == null)
            printItemTree.setRootNodes(Collections.<Node<PrintItem>>emptyList());
        else
            loadCardsAndAttachments(printItemTree);

        return printItemTree;
    }

    private void loadCardsAndAttachments(Tree<PrintItem> printItemTree) {
        // Roots are keyed by card id, so a parent shared by several cards is added as a root only
        // once.
        Map<UUID, Node<PrintItem>> rootItems = new HashMap<UUID, Node<PrintItem>>();
        // Cleared so that parent nodes from an earlier load are not reused.
        documentMap.clear();

        for (Card card : cards) {
            if (AppBeans.get(Security.class).isEntityOpPermitted(card.getMetaClass(), EntityOp.READ)) {
                // A card is skipped if reload returns null or if it has no attachments.
                card = getDataSupplier().reload(card, "doc-print");
                if (card != null && card.getAttachments() != null && !card.getAttachments().isEmpty()) {
                    loadCard(rootItems, card, null);
                }
            }
        }

        // Root order follows HashMap iteration, not the order of the cards set.
        printItemTree.setRootNodes(new ArrayList(rootItems.values()));
    }

    /**
     * A caller-supplied cardNode is reused; otherwise a new node is created. In both cases,
     * attachments are added under the node and the card is then nested under its parent or placed
     * as a root.
     */
    public void loadCard(Map<UUID, Node<PrintItem>> rootItems, Card card, Node<PrintItem> cardNode) {
        if (card.getAttachments() != null && !card.getAttachments().isEmpty()) {
            DocumentPrintItem cardPrintItem = new DocumentPrintItem(card);
            if (cardNode == null)
                cardNode = new Node<PrintItem>(cardPrintItem);

            for (CardAttachment attachment : card.getAttachments()) {
                AttachmentPrintItem attachmentPrintItem =
                        new AttachmentPrintItem(attachment);

                attachmentPrintItem.setParent(cardPrintItem);
                cardPrintItem.getChilds().add(attachmentPrintItem);

                Node<PrintItem> attachmentNode = new Node<PrintItem>(attachmentPrintItem);
                cardNode.addChild(attachmentNode);
            }

            boolean added = false;

            if (parents != null && parents.containsKey(card.getId())) {
                Card parentCard = parents.get(card.getId());

                // For example, if cards A and B share parent P, A's load builds P's node, stores
                // it here and makes P a root; B then only attaches itself to that same node.
                if (documentMap.containsKey(parentCard.getId())) {
                    Node<PrintItem> nodeParentCard = documentMap.get(parentCard.getId());
                    DocumentPrintItem parentPrintItem = (DocumentPrintItem) nodeParentCard.getData();

                    cardPrintItem.setParent(parentPrintItem);
                    parentPrintItem.getChilds().add(cardPrintItem);
                    nodeParentCard.addChild(cardNode);

                    added = true;
                } else {
                    // Without read permission on the parent, added stays false and the card falls
                    // through to become a root itself.
                    if (AppBeans.get(Security.class).isEntityOpPermitted(parentCard.getMetaClass(), EntityOp.READ)) {
                        parentCard = getDataSupplier().reload(parentCard, "doc-print");

                        // A parent without attachments gets no node, so its child card is placed
                        // as a root instead.
                        if (parentCard != null && parentCard.getAttachments() != null && !parentCard.getAttachments().isEmpty()) {
                            DocumentPrintItem parentPrintItem = new DocumentPrintItem(parentCard);
                            Node<PrintItem> nodeParentCard = new Node<PrintItem>(parentPrintItem);
                            documentMap.put(parentCard.getId(), nodeParentCard);

                            for (CardAttachment attachment : parentCard.getAttachments()) {
                                AttachmentPrintItem attachmentPrintItem =
                                        new AttachmentPrintItem(attachment);

                                attachmentPrintItem.setParent(parentPrintItem);
                                parentPrintItem.getChilds().add(attachmentPrintItem);

                                Node<PrintItem> attachmentNode = new Node<PrintItem>(attachmentPrintItem);
                                nodeParentCard.addChild(attachmentNode);
                            }

                            cardPrintItem.setParent(parentPrintItem);
                            parentPrintItem.getChilds().add(cardPrintItem);

                            nodeParentCard.addChild(cardNode);

                            // The parent takes the root position; the child is reachable only
                            // through it.
                            rootItems.put(parentCard.getId(), nodeParentCard);
                            added = true;
                        }
                    }
                }
            }

            // No parent attached: the card is a root unless already rooted as a parent node,
            // keyed by id so a repeated card replaces its earlier entry.
            if (!added && !documentMap.containsKey(card.getId())) {
                rootItems.put(card.getId(), cardNode);
            }
        }
    }

    public Set<Card> getCards() {
        return cards;
    }

    public void setCards(Set<Card> cards) {
        this.cards = cards;
    }

    public Map<UUID, Card> getParents() {
        return parents;
    }

    public void setParents(Map<UUID, Card> parents) {
        this.parents = parents;
    }
}
