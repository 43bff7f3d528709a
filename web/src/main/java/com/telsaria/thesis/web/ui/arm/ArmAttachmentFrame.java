/*
 * Shows a card's attachments one at a time with previous/next paging, a preview, a download link,
 * fast upload, scanning and removal. attachmentList holds the distinct ids from attachmentsDs, and
 * position is a 1-based index into it. The remove, download and preview steps all resolve the
 * current attachment as attachmentList.get(position - 1). The framework calls init(Map) first to
 * style the buttons, then init(Card) builds the attachment creator and wires every action.
 * refreshFilesLabel(true) rebuilds the list and jumps to the last attachment, and
 * refreshFilesLabel(false) only redraws at the current position.
 */
package com.telsaria.thesis.web.ui.arm;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.UploadField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.thesis.gui.components.EmbeddedPreviewer;
import com.telsaria.thesis.web.ui.tools.AttachmentTypeTools;
import com.telsaria.thesis.web.ui.tools.FileDownloadTools;
import com.telsaria.thesis.web.ui.tools.ScanningActionsTools;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.vaadin.ui.Layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Фрейм для управления вложениями в карточке
 */
public class ArmAttachmentFrame extends AbstractFrame {

    @Inject
    protected Button remove;

    @Inject
    protected CollectionDatasource<Attachment, UUID> attachmentsDs;
    @Inject
    protected WebVBoxLayout mainBox;
    @Inject
    protected Label fileLabel;
    @Inject
    protected Button fileNameButton;
    @Inject
    protected Button previousButton;
    @Inject
    protected Button nextButton;
    @Inject
    protected Button fromScanner;
    @Inject
    protected Label fastUpload;
    @Inject
    protected BoxLayout navigateButtonBox;
    @Inject
    protected EmbeddedPreviewer previewer;

    /**
     * Distinct attachment ids in datasource order; it is rebuilt by fillAttachmentList and is the
     * list that paging walks through.
     */
    protected List<UUID> attachmentList = new ArrayList<UUID>();
    protected AttachmentCreator attachmentCreator;
    protected Card card;
    /**
     * 1-based index of the shown attachment. It is 0 only after fillAttachmentList finds no ids,
     * so reading position - 1 needs a non-empty list.
     */
    protected Integer position = 0;

    protected static Log log = LogFactory.getLog(ArmAttachmentFrame.class);

    @Inject
    protected FileDownloadTools fileDownloadTools;
    @Inject
    protected Metadata metadata;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected UserSession userSession;
    @Inject
    protected ScanningActionsTools scanningActionsTools;

    @Inject
    protected AttachmentTypeTools attachmentTypeTools;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        fileNameButton.setVisible(false);
        fileNameButton.setStyleName("link");
        // The buttons are unwrapped to Vaadin to set "<" and ">" captions and the paging style
        // name directly.
        setButtonStyle(((com.vaadin.ui.Button) WebComponentsHelper.unwrap(previousButton)), "<");
        setButtonStyle(((com.vaadin.ui.Button) WebComponentsHelper.unwrap(nextButton)), ">");
    }

    protected void setButtonStyle(com.vaadin.ui.Button button, String caption) {
        button.setCaption(caption);
        button.setStyleName("c-paging-change-page");
    }

    public void init(Card card) throws IOException {
        this.card = card;
        // Every new attachment is bound to the card's family top, not to the card itself, and
        // stamped with the current time and the current or substituted user as creator.
        this.attachmentCreator = new AttachmentCreator.CardAttachmentCreator() {
            @Override
            public Attachment createObject() {
                CardAttachment att = metadata.create(CardAttachment.class);
                att.setCard(ArmAttachmentFrame.this.card.getFamilyTop());

                att.setCreateTs(timeSource.currentTimestamp());
                att.setCreatedBy(userSession.getCurrentOrSubstitutedUser().getLogin());
                att.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
                return att;
            }

            @Override
            public Card getCard() {
                return ArmAttachmentFrame.this.card.getFamilyTop();
            }
        };

        // This must come after attachmentCreator is assigned, because the upload button is built
        // with it.
        initFastUpload();

        // The card is supplied lazily, and the current attachment is looked up at click time, so
        // the action follows paging.
        remove.setAction(new RemoveArmAttachmentAction(
                        remove,
                        () -> this.card,
                        "remove",
                        attachmentsDs,
                        () -> attachmentsDs.getItem(attachmentList.get(position - 1))
                ) {
                    // Overriding afterRemove with an empty body means no extra work runs after a
                    // removal here.
                    @Override
                    protected void afterRemove(Entity item) {
                    }
                }
        );

        // Only the card's first attachment is added to the datasource before the refresh.
        if (CollectionUtils.isNotEmpty(card.getAttachments()))
            attachmentsDs.addItem(card.getAttachments().get(0));

        attachmentsDs.refresh();

        // The listener is added only when the "needToInitDsAndListeners" parameter is true. Each
        // change rebuilds the list and moves to its end. With one item the paging buttons are
        // hidden again, and with an empty datasource neither branch runs, so refreshFilesLabel has
        // already hidden them.
        if(BooleanUtils.isTrue((Boolean) getContext().getParams().get("needToInitDsAndListeners")))
            attachmentsDs.addCollectionChangeListener(e -> {
                        refreshFilesLabel(true);
                        if (e.getDs().getItems().size() == 1) {
                            previousButton.setVisible(false);
                            nextButton.setVisible(false);
                        } else if (e.getDs().getItems().size() > 1) {
                            previousButton.setVisible(true);
                            nextButton.setVisible(true);
                        }
                    }
            );

        previousButton.setAction(new AbstractAction("prevAction") {
            @Override
            public void actionPerform(Component component) {
                // The guard keeps position at 1 or above; clicking on the first attachment does
                // nothing.
                if (position > 1) {
                    position--;
                    refreshFilesLabel(false);
                }
            }

            @Override
            public String getCaption() {
                // An empty action caption is returned so the button shows no text derived from the
                // action id.
                return "";
            }
        });
        nextButton.setAction(new AbstractAction("nextAction") {
            @Override
            public void actionPerform(Component component) {
                // Upper bound is the list size, so clicking on the last attachment does nothing.
                if (position < attachmentList.size()) {
                    position++;
                    refreshFilesLabel(false);
                }
            }

            @Override
            public String getCaption() {
                return "";
            }
        });
        // The scan action adds scanned files to the same datasource through the shared creator,
        // with parameters that list excluded attachment types.
        Action scanAction = scanningActionsTools.createArmScanAction(
                attachmentsDs,
                (Window) getFrame(),
                attachmentCreator,
                getScanningActionParams());
        fromScanner.setAction(scanAction);

        fileNameButton.setAction(createAttachmentDownloadAction());
        refreshFilesLabel(true);
    }

    /**
     * The handler reads position on every click, so the download always matches the attachment
     * currently displayed.
     */
    protected ArmAttachmentDownloadAction createAttachmentDownloadAction() {
        return new ArmAttachmentDownloadAction(
                attachmentsDs, () -> attachmentsDs.getItem(attachmentList.get(position - 1)));
    }

    protected Map<String, Object> getScanningActionParams() {
        Map<String, Object> params = new HashMap<>();
        attachmentTypeTools.addExcludedAttachmentTypes(params);
        return params;
    }

    protected void displayAttachment() throws IOException {
        // With no items, the previewer is hidden and removal disabled, so position - 1 is never
        // read on an empty list.
        if (attachmentsDs == null || attachmentsDs.getItemIds().isEmpty()){
            previewer.setVisible(false);
            remove.setEnabled(false);
        } else {
            previewer.setVisible(true);
            previewer.setAttachment(attachmentsDs.getItem(attachmentList.get(position - 1)));
            remove.setEnabled(true);
        }
    }

    protected void initFastUpload() {
        // Same parameter gate as the collection listener; without it the placeholder label stays
        // in place and no upload field exists.
        if(BooleanUtils.isTrue((Boolean) getContext().getParams().get("needToInitDsAndListeners"))) {
            // The placeholder label's Vaadin parent must be a Layout, because the label is swapped
            // in place for the real upload field.
            com.vaadin.ui.Component parent = WebComponentsHelper.unwrap(fastUpload).getParent();
            FileUploadField fastUploadButton = fileDownloadTools.createFastUploadButton(this, attachmentsDs, attachmentCreator, "wf$CardAttachment.edit", WindowManager.OpenType.DIALOG);
            ((Layout) parent).replaceComponent(WebComponentsHelper.unwrap(fastUpload), WebComponentsHelper.unwrap(fastUploadButton));
            // Files dropped anywhere on mainBox are uploaded through the same field.
            fastUploadButton.setDropZone(new UploadField.DropZone((BoxLayout) getComponent("mainBox")));
            refreshFilesLabel(true);
            if (AppUI.getCurrent().isTestMode()) {
                // A fixed component id lets UI tests locate the upload field.
                WebComponentsHelper.unwrap(fastUploadButton).setId("WebFileUploadField");
            }
        }
    }

    public void refreshFilesLabel(Boolean upToEnd) {
        // Passing true rebuilds attachmentList and sets position to the last entry; passing false
        // keeps the current position.
        if (upToEnd) {
            fillAttachmentList();
        }
        if (!attachmentList.isEmpty()) {
            UUID id = attachmentList.get(position - 1);
            Attachment attachment = attachmentsDs.getItem(id);
            if (attachment != null) {
                setAccessComponent(true);
                // For three items at position 3, previous is enabled and next is disabled; at
                // position 1 the reverse holds.
                previousButton.setEnabled(position != 1);
                nextButton.setEnabled(position != attachmentsDs.getItemIds().size());
                // With position 2 of 3, the label reads the localized "file" text followed by
                // "2/3".
                fileLabel.setValue(messages.getMessage(this.getClass(), "file") + " " + position + "/" + attachmentList.size());
                fileNameButton.setCaption(getFileNameButtonCaption(attachment));
            } else {
                setAccessComponent(false);
            }
        } else {
            setAccessComponent(false);
        }
        // An IOException from the preview is logged and not rethrown, so paging keeps working.
        try {
            displayAttachment();
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    protected String getFileNameButtonCaption(Attachment attachment) {
        // For name "report" and extension "pdf", the caption is "report(pdf)" wrapped in double
        // quotes.
        return "\"" + attachment.getName() + "(" + attachment.getFile().getExtension() + ")\"";
    }

    protected void setAccessComponent(boolean bul) {
        fileLabel.setVisible(bul);
        fileNameButton.setVisible(bul);
        previousButton.setVisible(bul);
        nextButton.setVisible(bul);
    }

    protected void fillAttachmentList() {
        attachmentList.clear();
        for (Object id : attachmentsDs.getItemIds()) {
            // The contains check drops duplicate ids and costs a linear scan per id.
            if (!attachmentList.contains(id)) {
                attachmentList.add((UUID) id);
            }
        }
        // Jumps to the last attachment; for an empty datasource position becomes 0.
        position = attachmentList.size();
    }

    public void cleanAttachment() {
        attachmentList.clear();
        // Items are removed only when the datasource is valid and non-empty; position is not reset
        // here.
        if (Datasource.State.VALID.equals(attachmentsDs.getState())
                && attachmentsDs.size() > 0) {
            for (UUID attachmentId : attachmentsDs.getItemIds()) {
                Attachment attachment = attachmentsDs.getItem(attachmentId);
                attachmentsDs.removeItem(attachment);
            }
        }
    }

    public void setVisibleButtonBox(boolean visible) {
        navigateButtonBox.setVisible(visible);
    }

    /**
     * Supplies the currently selected attachment to actions; callers treat null as no selection.
     */
    public interface AttachmentsHandler {
        Attachment getAttachmentByPos();
    }
}
