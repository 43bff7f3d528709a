/*
 * Handles the selection returned by a card lookup window. The first selected card becomes the
 * parent of the edited card, and attachments the parent offers for copying may first be cloned
 * onto the edited card. An application property decides whether the user is asked. When asked, a
 * yes/no dialog takes over, and both buttons then set the parent. The clones are added to the card
 * and to the editor's attachments datasource, and they are committed at once only for a card that
 * is already stored. Subclasses can adjust behaviour by overriding getAttachmentsToCopy,
 * isCloneAttachmentsDialogNeeded, cloneAttachments and afterSetParentCard.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

public class ParentCardLookupHandler implements Window.Lookup.Handler {
    protected CardAttachmentTools cardAttachmentTools = AppBeans.get(CardAttachmentTools.class);

    public ParentCardLookupHandler(Card card, AbstractEditor editor, String dialogHeader, String dialogMessage) {
        this.card = card;
        this.editor = editor;
        this.dialogHeader = dialogHeader;
        this.dialogMessage = dialogMessage;

        // The editor may have no datasource with this id; handleLookup then skips copying
        // attachments and only sets the parent.
        this.attachmentsDs = (CollectionDatasource) editor.getDsContext().get("attachmentsDs");
    }

    public ParentCardLookupHandler(Card card, AbstractEditor editor) {
        this.card = card;
        this.editor = editor;
        // The messages field is initialized before this constructor body runs, even though it is
        // declared further down, so it can already be used here.
        this.dialogHeader = messages.getMessage(editor.getMessagesPack(), "AttachmentCopyDialog.header");
        this.dialogMessage = messages.getMessage(editor.getMessagesPack(), "AttachmentCopyDialog.msg");

        this.attachmentsDs = (CollectionDatasource) editor.getDsContext().get("attachmentsDs");
    }

    protected final Card card;
    protected Card parentCard;

    protected String dialogHeader = "";
    protected String dialogMessage = "";

    protected AbstractEditor editor;
    protected Messages messages = AppBeans.get(Messages.NAME);
    protected CollectionDatasource<CardAttachment, UUID> attachmentsDs;
    /**
     * Read once per handler. Boolean.valueOf gives false when the property is missing or holds
     * anything other than "true", ignoring case.
     */
    protected final boolean CLONE_ATTACHMENT_DIALOG_ENABLED = Boolean.valueOf(AppContext.getProperty("thesis.createSubCardAction.cloneAttachmentDialogEnable"));

    @Override
    public void handleLookup(Collection items) {
        // A null or empty selection does nothing. With several items, only the first one in
        // iteration order is used.
        if (items != null && items.size() > 0) {
            parentCard = (Card) items.iterator().next();
            // Set to false only when the dialog takes over setting the parent, so the parent is
            // set once on every path.
            boolean needSetParentCard = true;
            List<CardAttachment> attachments = getAttachmentsToCopy(parentCard);

            // Copying is considered only when there is a datasource to register clones in and the
            // hook reports something to copy.
            if (attachmentsDs != null && isCloneAttachmentsDialogNeeded(attachments)) {
                if (CLONE_ATTACHMENT_DIALOG_ENABLED) {
                    // The parent is now set from the button handlers below instead of at the end
                    // of this method.
                    needSetParentCard = false;

                    editor.showOptionDialog(this.getDialogHeader(),
                            this.getDialogMessage(),
                            Frame.MessageType.CONFIRMATION,
                            new DialogAction[]{
                                    new DialogAction(DialogAction.Type.YES, true) {
                                        @Override
                                        public void actionPerform(Component component) {
                                            copyAttachments(attachments);
                                            card.setParentCard(parentCard);
                                            afterSetParentCard();
                                        }
                                    },
                                    new DialogAction(DialogAction.Type.NO) {
                                        @Override
                                        public void actionPerform(Component component) {
                                            card.setParentCard(parentCard);
                                            afterSetParentCard();
                                        }
                                    }
                            }
                    );
                } else {
                    // With the dialog disabled, attachments are copied without asking, and the
                    // parent is set further down.
                    copyAttachments(attachments);
                }
            }

            if (needSetParentCard) {
                card.setParentCard(parentCard);
                afterSetParentCard();
            }
        }
    }

    protected List<CardAttachment> getAttachmentsToCopy(Card card) {
        return cardAttachmentTools.getAttachmentsToCopy(card);
    }

    /**
     * Hook called right after each assignment of the parent card; empty here.
     */
    protected void afterSetParentCard() {
    }

    protected boolean isCloneAttachmentsDialogNeeded(List<CardAttachment> attachments) {
        return CollectionUtils.isNotEmpty(attachments);
    }

    protected void initAttachments(Card item) {
        if (attachmentsDs != null) {
            List<CardAttachment> cas = new LinkedList<>();
            if (item.getAttachments() != null && !item.getAttachments().isEmpty()) {
                for (CardAttachment ca : item.getAttachments()) {
                    // Only new entities whose id the datasource does not yet hold are added, so
                    // repeated calls do not add duplicates or re-add stored attachments.
                    if (PersistenceHelper.isNew(ca) && !attachmentsDs.containsItem(ca.getId()))
                        cas.add(ca);
                }
            }
            for (CardAttachment ca : cas) {
                attachmentsDs.addItem(ca);
            }
        }
    }

    /**
     * Called only after handleLookup has checked that attachmentsDs is not null.
     */
    protected void copyAttachments(List<CardAttachment> attachments) {
        List<CardAttachment> cloneCardAttachments = cloneAttachments(attachments);

        // Creates the attachment collection from the clones when the card has none yet; otherwise
        // appends to the existing one.
        if (card.getAttachments() == null)
            card.setAttachments(cloneCardAttachments);
        else
            card.getAttachments().addAll(cloneCardAttachments);

        initAttachments(card);

        // A card that is not yet stored gets no datasource commit here; the datasource commit runs
        // only for a stored card.
        if (!PersistenceHelper.isNew(card))
            attachmentsDs.commit();
    }

    protected List<CardAttachment> cloneAttachments(List<CardAttachment> sources) {
        // Clones are made for the edited card, not for the parent they were read from.
        return cardAttachmentTools.cloneAttachmentsWithMain(sources, card, true);
    }

    /**
     * Setters return this so they can be chained. They replace the texts chosen in the constructor
     * and apply from the next lookup on.
     */
    public ParentCardLookupHandler setDialogHeader(String dialogHeader) {
        this.dialogHeader = dialogHeader;
        return this;
    }

    public ParentCardLookupHandler setDialogMessage(String dialogMessage) {
        this.dialogMessage = dialogMessage;
        return this;
    }

    public String getDialogHeader() {
        return dialogHeader;
    }

    public String getDialogMessage() {
        return dialogMessage;
    }
}
