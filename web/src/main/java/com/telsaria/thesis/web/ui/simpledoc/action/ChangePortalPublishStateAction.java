/*
 * Editor action that moves a simple document's portal publish state to one fixed target after a
 * yes/no confirmation. On Yes it reloads the stored document and checks that the move is still
 * allowed from the persisted state. If so, it sets the document's state, carries the target onto
 * attachments on matching transitions, refreshes the editor's label and button, and commits. The
 * caption is derived from the document's in-memory state. The attachment helpers near the end
 * serve subclasses that need the top-level attachments.
 */
package com.telsaria.thesis.web.ui.simpledoc.action;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.PortalPublishState;
import com.telsaria.thesis.web.ui.simpledoc.SimpleDocEditor;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ChangePortalPublishStateAction extends AbstractAction {
    private static final String ACTION_NAME = "ChangePortalPublishState";

    /**
     * Target state; null means cancelling a pending publish, which also clears the stored error
     * description.
     */
    protected PortalPublishState wishedState;

    protected SimpleDocEditor editor;

    public ChangePortalPublishStateAction(PortalPublishState wishedState, SimpleDocEditor editor) {
        super(ACTION_NAME);

        this.wishedState = wishedState;
        this.editor = editor;
    }

    @Override
    public void actionPerform(Component component) {
        // The dialog text is the action's own caption followed by "?", so the question names the
        // same transition as the button.
        editor.showOptionDialog(
                getMessage("changePortalPublishStateDialog.title"),
                getCaption() + "?",
                Frame.MessageType.CONFIRMATION,
                new Action[]{
                        new DialogAction(DialogAction.Type.YES, true) {
                            @Override
                            public void actionPerform(Component component) {
                                // Validity is checked when Yes is clicked, not when the menu is
                                // built. If the stored state has moved on in the meantime, only a
                                // warning is shown.
                                if (isCurrentPortalPublishStateValid()) {
                                    changePublishState();
                                } else {
                                    // Qualified with the outer class so the key is resolved
                                    // through this action's `getMessage`.
                                    editor.showNotification(ChangePortalPublishStateAction.this.getMessage("portalPublishStateChanged"),
                                            Frame.NotificationType.WARNING);
                                }
                            }
                        },
                        new DialogAction(DialogAction.Type.NO) {
                            @Override
                            public void actionPerform(Component component) {
                            }
                        }
                }
        );

    }

    @Override
    public String getCaption() {
        SimpleDoc item = (SimpleDoc) editor.getItem();
        // This null check must come first, because a switch on a null enum throws
        // `NullPointerException`. Null and UNPUBLISHED (via default) both offer "markToPublish".
        if (item.getPortalPublishState() == null)
            return getMessage("markToPublish");

        switch (item.getPortalPublishState()) {
            case MARKED_TO_PUBLISH:
                return getMessage("cancelPublishing");
            case PUBLISHED:
                return getMessage("removeFromPortal");
            case MARKED_TO_UNPUBLISH:
                return getMessage("cancelUnpublishing");
            default:
                return getMessage("markToPublish");
        }
    }

    protected void changePublishState() {
        SimpleDoc doc = (SimpleDoc) editor.getItem();
        doc.setPortalPublishState(wishedState);
        // The error description is cleared only on cancel. Other targets leave it as it is.
        if (null == wishedState) {
            doc.setPortalPublishErrorDescription(null);
        }

        // Reads the attachments frame's datasource. Each item must be a `ThesisCardAttachment`, or
        // the cast fails.
        Collection<CardAttachment> attachments = editor.getCardAttachmentsFrame().getAttachmentsDs().getItems();
        if (null != attachments) {
            for (CardAttachment cardAttachment : attachments) {
                ThesisCardAttachment thesisCardAttachment = (ThesisCardAttachment) cardAttachment;
                PortalPublishState currentState = thesisCardAttachment.getPortalPublishState();

                // Attachments follow the document only on these transitions: a cancel resets
                // MARKED_TO_PUBLISH; PUBLISHED applies to those marked to unpublish;
                // MARKED_TO_UNPUBLISH applies to published ones. All others keep their state.
                if (currentState != null &&
                        (wishedState == null && currentState == PortalPublishState.MARKED_TO_PUBLISH ||
                                wishedState == PortalPublishState.PUBLISHED && currentState == PortalPublishState.MARKED_TO_UNPUBLISH ||
                                wishedState == PortalPublishState.MARKED_TO_UNPUBLISH && currentState == PortalPublishState.PUBLISHED)) {
                    thesisCardAttachment.setPortalPublishState(wishedState);
                }
            }
        }

        // Label and button are refreshed from the new in-memory state before the commit.
        editor.initPortalPublishStateLabel();
        editor.initPortalPublishButton();

        editor.commit();
    }

    protected boolean isCurrentPortalPublishStateValid() {
        DataService dataService = AppBeans.get(DataService.class);
        // An unsaved document has no stored row to compare against, so any transition is accepted.
        if (PersistenceHelper.isNew(editor.getItem()))
            return true;
        SimpleDoc reloadedDoc = (SimpleDoc) dataService.load(new LoadContext(SimpleDoc.class).setId(editor.getItem().getId()));
        PortalPublishState currentState = reloadedDoc.getPortalPublishState();
        // Each clause constrains one target: MARKED_TO_PUBLISH needs stored null or UNPUBLISHED;
        // null needs MARKED_TO_PUBLISH; MARKED_TO_UNPUBLISH needs PUBLISHED; PUBLISHED needs
        // MARKED_TO_UNPUBLISH. Any other target passes every clause. For example, target PUBLISHED
        // with stored PUBLISHED fails the last clause and returns false.
        return (wishedState != PortalPublishState.MARKED_TO_PUBLISH ||
                (currentState == null || currentState == PortalPublishState.UNPUBLISHED)) &&

                (wishedState != null ||
                        currentState == PortalPublishState.MARKED_TO_PUBLISH) &&

                (wishedState != PortalPublishState.MARKED_TO_UNPUBLISH ||
                        currentState == PortalPublishState.PUBLISHED) &&

                (wishedState != PortalPublishState.PUBLISHED ||
                        currentState == PortalPublishState.MARKED_TO_UNPUBLISH);
    }

    /**
     * Keeps only attachments whose `versionOf` is null, which drops attachments that are versions
     * of another one. It reads "attachmentsDs" from the editor's DsContext.
     */
    protected Set<Attachment> getAttachments() {
        Set<Attachment> finalAttachments = new HashSet<Attachment>();
        CollectionDatasource<CardAttachment, UUID> attachmentsDs =
                (CollectionDatasource) editor.getDsContext().get("attachmentsDs");
        for (UUID uuid : attachmentsDs.getItemIds()) {
            CardAttachment attachment = attachmentsDs.getItem(uuid);
            if (attachment.getVersionOf() == null)
                finalAttachments.add(attachment);
        }
        return finalAttachments;
    }

    protected boolean hasOneOrMoreCardAttachments() {
        return !getAttachments().isEmpty();
    }

    /**
     * Looks up the `Messages` bean on every call and resolves keys relative to this class.
     */
    protected String getMessage(String key) {
        Messages messages = AppBeans.get(Messages.class);
        return messages.getMessage(ChangePortalPublishStateAction.class, key);
    }
}
