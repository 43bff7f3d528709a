/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentsMultiUploader;
import com.telsaria.workflow.gui.base.action.AbstractForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * The form an assignment's transition opens for the resolution: a comment ("commentText") and the
 * attachments made with it ("attachmentsTable" over "attachmentsDs", added through the
 * "createAttachBtn" popup). The card comes in the "card" parameter; several cards finished at once
 * come in "cardAssignmentInfoMap", and each of them gets the form's attachments. "windowCommit"
 * commits the attachments and closes with "commit"; the comment then goes on with the transition.
 */
public class ResolutionForm extends AbstractForm {

    public static final String MULTI_UPLOAD_SCREEN_ID = "wf$AttachmentsMultiUploader";

    @Inject
    protected TextArea commentText;
    @Inject
    protected Table<CardAttachment> attachmentsTable;
    @Inject
    protected CollectionDatasource<CardAttachment, UUID> attachmentsDs;
    @Inject
    protected PopupButton createAttachBtn;
    @Inject
    protected UserSession userSession;

    protected Card card;
    protected UUID assignmentId;
    protected Map<Card, AssignmentInfo> cardAssignmentInfoMap;
    /** The type the new attachments get. */
    protected AttachmentType attachmentType;
    protected boolean commentRequired;
    /** The dialog's height in pixels. */
    protected int defaultInitHeight = 400;

    @Override
    @SuppressWarnings("unchecked")
    public void init(Map<String, Object> params) {
        super.init(params);
        if (userSession == null) {
            userSession = com.telsaria.cuba.core.global.AppBeans.<UserSessionSource>get(UserSessionSource.NAME).getUserSession();
        }
        card = (Card) params.get("card");
        assignmentId = (UUID) params.get("assignmentId");
        cardAssignmentInfoMap = (Map<Card, AssignmentInfo>) params.get("cardAssignmentInfoMap");
        Object required = params.get("commentRequired");
        commentRequired = required != null && Boolean.parseBoolean(required.toString());
        if (commentText != null) {
            commentText.setRequired(commentRequired);
        }
        getDialogOptions().setHeight((float) defaultInitHeight);

        if (createAttachBtn != null) {
            createAttachBtn.addAction(new AbstractAction("create") {
                @Override
                public void actionPerform(Component component) {
                    createAttachment();
                }
            });
            createAttachBtn.addAction(new AbstractAction("multiupload") {
                @Override
                public void actionPerform(Component component) {
                    Window uploader = openWindow(MULTI_UPLOAD_SCREEN_ID, WindowManager.OpenType.DIALOG, getMultiUploadActionParams());
                    uploader.addCloseListener(actionId -> {
                        if (Window.COMMIT_ACTION_ID.equals(actionId) && attachmentsDs != null) {
                            for (Attachment attachment : ((AttachmentsMultiUploader) uploader).getAttachments()) {
                                attachmentsDs.addItem((CardAttachment) attachment);
                            }
                        }
                    });
                }
            });
        }
        applyToCards();

        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                commitAndClose();
            }
        });
        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close(CANCEL_ACTION);
            }
        });
    }

    /** Makes the new attachments of the card, of the form's attachment type. */
    protected AttachmentCreator createAttachmentCreator() {
        return new AttachmentCreator.CardAttachmentCreator() {
            @Override
            public Attachment createObject() {
                Metadata metadata = com.telsaria.cuba.core.global.AppBeans.get(Metadata.NAME);
                CardAttachment attachment = metadata.create(CardAttachment.class);
                attachment.setCard(card);
                attachment.setVersionNum(1);
                attachment.setAttachType(attachmentType);
                return attachment;
            }

            @Override
            public Card getCard() {
                return card;
            }
        };
    }

    /** Opens the editor of a new attachment; a committed one joins the form's attachments. */
    protected void createAttachment() {
        Attachment attachment = createAttachmentCreator().createObject();
        Window.Editor editor = openEditor(attachment, WindowManager.OpenType.DIALOG, new HashMap<>(), attachmentsDs);
        editor.addCloseListener(actionId -> {
            if (Window.COMMIT_ACTION_ID.equals(actionId) && attachmentsDs != null) {
                CardAttachment edited = (CardAttachment) editor.getItem();
                if (!attachmentsDs.containsItem(edited.getId())) {
                    attachmentsDs.addItem(edited);
                }
            }
        });
    }

    /** The parameters of the window that uploads several files at once. */
    protected Map<String, Object> getMultiUploadActionParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("card", card);
        params.put("attachType", attachmentType);
        params.put("creator", createAttachmentCreator());
        return params;
    }

    /** Prepares the form for the cards of cardAssignmentInfoMap (none in the base form). */
    protected void applyToCards() {
    }

    /**
     * Commits the attachments added in the form; with several cards, each other card gets its
     * copy of them (the same file). The form's cards ("cardDs") are committed too where the form
     * changed them (a task's labour).
     */
    protected void commitAttachments() {
        Datasource<?> cardDs = getDsContext().get("cardDs");
        if (cardDs != null) {
            cardDs.commit();
        }
        if (attachmentsDs == null || attachmentsDs.getItems().isEmpty()) {
            return;
        }
        List<Entity> toCommit = new ArrayList<>(attachmentsDs.getItems());
        if (cardAssignmentInfoMap != null) {
            Metadata metadata = com.telsaria.cuba.core.global.AppBeans.get(Metadata.NAME);
            for (Card other : cardAssignmentInfoMap.keySet()) {
                if (other.equals(card)) {
                    continue;
                }
                for (CardAttachment attachment : attachmentsDs.getItems()) {
                    CardAttachment copy = metadata.create(CardAttachment.class);
                    copy.setCard(other);
                    copy.setName(attachment.getName());
                    copy.setComment(attachment.getComment());
                    copy.setFile(attachment.getFile());
                    copy.setAttachType(attachment.getAttachType());
                    toCommit.add(copy);
                }
            }
        }
        getDsContext().getDataSupplier().commit(new CommitContext(toCommit));
    }

    /** Called once the attachments are committed, before the form closes (nothing in the base form). */
    protected void onCommit() {
    }

    /** Checks the comment, commits the attachments and closes with "commit". */
    protected void commitAndClose() {
        if (commentText != null && commentRequired && StringUtils.isBlank(getComment())) {
            showNotification(messages.getMessage(TransitionForm.class, "putComments"), Frame.NotificationType.WARNING);
            return;
        }
        commitAttachments();
        onCommit();
        close(COMMIT_ACTION);
    }

    /** The resolution's comment. */
    public String getComment() {
        return commentText == null ? null : (String) commentText.getValue();
    }

    public Card getCard() {
        return card;
    }

    public UUID getAssignmentId() {
        return assignmentId;
    }
}
