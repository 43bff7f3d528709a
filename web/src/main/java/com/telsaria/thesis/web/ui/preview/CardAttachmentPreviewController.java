/*
 * Shows a maximized preview of a card's attachments, with wrap-around previous/next navigation, a
 * download button and a frame of workflow actions for the card. Opened as an editor, setItem wires
 * the attachment listener and selects the starting attachment. It then reloads the card with a
 * preview view, deletes the card's notifications for the current user, sets the caption and builds
 * the actions frame. reopen reloads the card and rebuilds the actions but leaves the attachments
 * as they are.
 */
package com.telsaria.thesis.web.ui.preview;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.gui.components.EmbeddedPreviewer;
import com.telsaria.thesis.gui.components.ReopenableWindow;
import com.telsaria.thesis.gui.processaction.CardAccessData;
import com.telsaria.thesis.gui.processaction.CardAccessDataProvider;
import com.telsaria.thesis.gui.processaction.task.TaskAccessData;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.ui.common.ActionsFrame;
import com.telsaria.thesis.web.ui.task.TaskActionsFrameListener;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.vaadin.shared.ui.window.WindowMode;
import com.vaadin.ui.Layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class CardAttachmentPreviewController extends AbstractWindow implements Window.Editor, ReopenableWindow {

    @Inject
    protected Datasource<TsCard> cardDs;

    @Inject
    protected CollectionDatasource.Ordered<CardAttachment, UUID> attachmentsDs;

    @Inject
    protected EmbeddedPreviewer previewer;

    @Inject
    protected ActionsFrame actionsFrame;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Button nextButton;

    @Inject
    protected Button prevButton;

    @Inject
    protected Label fileNameLabel;

    @Inject
    protected Label countInfoLabel;

    @Inject
    protected Button downloadButton;

    @Inject
    protected Label previewCaption;

    @Inject
    protected Configuration configuration;

    @Inject
    protected WfService wfService;

    @Inject
    protected UserSession userSession;

    private boolean crossFieldValidate;

    private Entity entity;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initActions();
    }

    protected void initActions() {
        // Previous wraps around: from the first attachment it jumps to the last, so with A, B, C
        // pressing it on A selects C. Both navigation actions clear their caption, so the buttons
        // carry no text.
        prevButton.setAction(new AbstractAction("prev") {
            {
                caption = "";
            }

            @Override
            public void actionPerform(Component component) {
                UUID prevItemId;
                if (attachmentsDs.isFirstId(attachmentsDs.getItem().getId())) {
                    prevItemId = attachmentsDs.lastItemId();
                } else {
                    prevItemId = attachmentsDs.prevItemId(attachmentsDs.getItem().getId());
                }

                attachmentsDs.setItem(attachmentsDs.getItem(prevItemId));
            }
        });

        // Mirrors previous: on the last attachment it returns to the first, so pressing it on C
        // selects A. Setting the item fires the listener from setupPreviewer, which updates the
        // previewer and labels.
        nextButton.setAction(new AbstractAction("prev") {
            {
                caption = "";
            }

            @Override
            public void actionPerform(Component component) {
                UUID nextItemId;
                if (attachmentsDs.isLastId(attachmentsDs.getItem().getId())) {
                    nextItemId = attachmentsDs.firstItemId();
                } else {
                    nextItemId = attachmentsDs.nextItemId(attachmentsDs.getItem().getId());
                }

                attachmentsDs.setItem(attachmentsDs.getItem(nextItemId));
            }
        });

        downloadButton.setAction(new AbstractAction("download") {
            @Override
            public void actionPerform(Component component) {
                // An attachment without a stored file is ignored; otherwise the file goes to an
                // export display bound to this frame.
                CardAttachment attachment = attachmentsDs.getItem();
                if (attachment.getFile() != null) {
                    AppConfig.createExportDisplay(getFrame()).show(attachment.getFile());
                }
            }
        });
    }

    protected void setupPreviewStyle() {
        // Unwraps this frame to its Vaadin layout and treats the layout's parent as a Vaadin
        // window, which it maximizes and styles. It runs from ready, after the window has been
        // built.
        final Layout content = (Layout) WebComponentsHelper.unwrap(getFrame());
        content.setSizeFull();
        com.vaadin.ui.Component window = content.getParent();
        ((com.vaadin.ui.Window) window).setWindowMode(WindowMode.MAXIMIZED);
        window.addStyleName("preview-window");
    }

    protected void initActionsFrame() {
        // Access data is looked up by the card's class and the screen parameters; if none is
        // found, the actions frame is left untouched. The data is pointed at the reloaded card and
        // stored under "accessData", wrapped in PreviewCardAccessData, before the frame's init
        // reads the parameters.
        CardAccessData accessData = CardAccessDataProvider.getCardAccessData(getItem().getClass(), getContext().getParams());
        if (accessData != null) {
            accessData.setItem(cardDs.getItem());
            getContext().getParams().put("accessData", new PreviewCardAccessData<>(accessData));
            actionsFrame.init(getContext().getParams());

            // Only for task cards, a listener is added whose observer handlers first remove the
            // current or substituted user from observing and then run the default handling.
            if (accessData instanceof TaskAccessData) {
                actionsFrame.addListener(createTaskActionsFrameListener((TaskAccessData) accessData));
            }
            actionsFrame.initActions(cardDs.getItem(), false);

            if (!actionsFrame.hasActions())
                actionsFrame.setVisible(false);
        }

    }

    protected TaskActionsFrameListener createTaskActionsFrameListener(TaskAccessData accessData) {
        return new TaskActionsFrameListener(this, accessData) {
            @Override
            protected void handleRemoveObserversNotifications() {
                taskmanService.stopObserving(task, userSession.getCurrentOrSubstitutedUser());
                super.handleRemoveObserversNotifications();
            }

            @Override
            protected void handleDeleteFromObservers() {
                taskmanService.removeFromObservers(task, userSession.getCurrentOrSubstitutedUser());
                super.handleDeleteFromObservers();
            }
        };
    }

    protected void updateActionsFrame() {
        // Like initActionsFrame but adds no task listener, so reopening does not stack another
        // listener on the frame.
        CardAccessData accessData = CardAccessDataProvider.getCardAccessData(getItem().getClass(), getContext().getParams());
        if (accessData != null) {
            accessData.setItem(cardDs.getItem());

            getContext().getParams().put("accessData", new PreviewCardAccessData<>(accessData));
            actionsFrame.init(getContext().getParams());
            actionsFrame.initActions(cardDs.getItem(), false);

            if (!actionsFrame.hasActions())
                actionsFrame.setVisible(false);
        }
    }

    protected void setupPreviewer() {
        attachmentsDs.refresh();

        // The listener is registered before the starting attachment is selected, so that selection
        // drives the first update of the previewer and labels.
        attachmentsDs.addItemChangeListener(e -> {
            CardAttachment changedItem = e.getItem();
            previewer.setAttachment(changedItem);

            if (changedItem != null) {
                // With a single attachment both navigation buttons are disabled.
                boolean moreThanOneAttachmentInDs = attachmentsDs.size() > 1;
                prevButton.setEnabled(moreThanOneAttachmentInDs);
                nextButton.setEnabled(moreThanOneAttachmentInDs);

                fileNameLabel.setValue(changedItem.getInstanceName());

                // The position shown is one-based: with three attachments and the second selected,
                // indexOf gives 1 and the message receives 2 and 3. A null item clears the
                // previewer but leaves the labels unchanged.
                List<UUID> orderedList = new ArrayList<>(attachmentsDs.getItemIds());
                countInfoLabel.setValue(formatMessage("preview.countInfoFormat",
                        orderedList.indexOf(changedItem.getId()) + 1,
                        attachmentsDs.getItemIds().size()));
            }
        });

        CardAttachment item = (CardAttachment) getContext().getParamValue("previewItem");
        attachmentsDs.setItem(item);
    }

    protected void setupCardDatasource(Entity item) {
        if (!(item instanceof TsCard))
            throw new DevelopmentException("Item must be instance of TsCard");

        final TsCard card = (TsCard) item;

        // Replaces the passed instance with a fresh reload using the view from getView.
        cardDs.setItem((TsCard) getDsContext().getDataSupplier().reload((Entity) card, getView(card.getMetaClass())));
        // When at least one notification was deleted for the current or substituted user, the main
        // window reloads its app folders for this card.
        if (wfService.deleteNotifications(card, userSession.getCurrentOrSubstitutedUser()) > 0) {
            DocflowApp.getInstance().getMainWindow().reloadAppFolders(Collections.singletonList(card));
        }
    }

    protected View getView(MetaClass metaClass) {
        // Prefers a view named "preview" for the card's meta class. Failing that, it uses a view
        // with the same name as the datasource's own view, and returns null if neither exists.
        View previewView = metadata.getViewRepository().findView(metaClass, "preview");
        if (previewView == null) {
            View defaultView = cardDs.getView();
            if (defaultView != null) {
                previewView = metadata.getViewRepository().findView(metaClass, defaultView.getName());
            }
        }
        return previewView;
    }

    protected void setCaption() {
        previewCaption.setValue(cardDs.getItem().getDescription());
    }

    public void closePreview() {
        close("close");
    }

    @Override
    public void ready() {
        super.ready();
        setupPreviewStyle();
    }

    @Override
    public Card getItem() {
        return cardDs.getItem();
    }

    @Nullable
    @Override
    public Datasource getParentDs() {
        return null;
    }

    @Override
    public void setParentDs(Datasource parentDs) {
    }

    @Override
    public void setItem(Entity item) {
        setupPreviewer();
        setupCardDatasource(item);
        setCaption();
        initActionsFrame();
    }

    @Override
    public boolean commit() {
        return true;
    }

    @Override
    public boolean commit(boolean validate) {
        return true;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void commitAndClose() {
    }

    @Override
    public void setEntityToEdit(Entity entity) {
        setItem(entity);
    }

    @Override
    public Entity getEditedEntity() {
        return getItem();
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isCrossFieldValidate() {
        return crossFieldValidate;
    }

    @Override
    public void setCrossFieldValidate(boolean crossFieldValidate) {
        this.crossFieldValidate = crossFieldValidate;
    }

    @Override
    public ReopenableWindow reopen() {
        return reopen(getContext().getParams());
    }

    @Override
    public ReopenableWindow reopen(Map<String, Object> parameters) {
        // Reloads the card currently shown and rebuilds the actions. The passed parameters are not
        // used.
        setupCardDatasource(cardDs.getItem());
        updateActionsFrame();
        return this;
    }
}
