/*
 * Creates a child card (a task, a document or another card type) under a parent card and opens the
 * child's editor. The parent is either the item of the current editor, reached after the inherited
 * save step, or the single selected row of a browser's cardsTable. A type-selection dialog then
 * passes the chosen entity name to openCardCreator, which takes one of three paths: a task path, a
 * document-creator path, or a plain editor. Optional dialogs ask whether to copy the parent's
 * resolution, task name, description or attachments. The first commit of the child's editor
 * creates an assignment and a SubCardInfo link on the parent, and closing the editor with a commit
 * refreshes the parent screen.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.screen.compatibility.LegacyFrame;
import com.telsaria.thesis.core.app.AttachmentTools;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.app.CreateSubCardService;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.SubCardInfo;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.global.ParentCardRelationsConstraints;
import com.telsaria.thesis.gui.app.TaskResolution;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;
import com.telsaria.thesis.web.ui.doc_type_select.AfterSelectAction;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelect;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelectMode;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.thesis.web.ui.tools.DocumentTools;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup its own instance, so the parent card and cached
 * attachments in the fields below are never shared between two invocations.
 */
@Component("thesis_CreateSubCardAction")
@Scope("prototype")
public class CreateSubCardAction extends SaveEntityAction {

    public static final String NAME = "thesis_CreateSubCardAction";

    /**
     * The parent card: set in actionPerform or afterSaveEntity before the type dialog opens, and
     * read by every later step, including the commit listeners.
     */
    protected Card card;
    /**
     * Passed unchanged to frame.openEditor for every child editor this action opens.
     */
    protected WindowManager.OpenType openType = WindowManager.OpenType.THIS_TAB;
    /**
     * When false, the task path creates a task without attachments or copied text, and the
     * document path never copies attachments.
     */
    protected boolean cloneAttachmentsQuestion;
    /**
     * Cached parent attachments shared between the point where they are loaded and the dialog
     * actions that copy them; null makes cloneAttachments load them again.
     */
    protected List<CardAttachment> loadedAttachments;

    protected Metadata metadata;
    protected DataService dataService;
    protected TaskResolution taskResolution;
    protected ExtendedEntities extendedEntities;
    protected Configuration configuration;
    protected TimeSource timeSource;
    protected CreateSubCardService createSubCardService;
    protected CardService cardService;
    protected DocumentTools documentTools;
    protected CardAttachmentTools cardAttachmentTools;
    protected AttachmentTools attachmentTools;

    /**
     * Defaults cloneAttachmentsQuestion to true.
     */
    public CreateSubCardAction(String id, LegacyFrame frame) {
        this(id, frame, true);
    }

    public CreateSubCardAction(String id, LegacyFrame frame, boolean cloneAttachmentsQuestion) {
        super(id, frame);
        this.cloneAttachmentsQuestion = cloneAttachmentsQuestion;

        // Collaborators are looked up once per instance; some by type, others by bean name.
        metadata = AppBeans.get(Metadata.class);
        dataService = AppBeans.get(DataService.class);
        taskResolution = AppBeans.get(TaskResolution.class);
        extendedEntities = AppBeans.get(ExtendedEntities.class);
        configuration = AppBeans.get(Configuration.class);
        timeSource = AppBeans.get(TimeSource.class);
        createSubCardService = AppBeans.get(CreateSubCardService.class);
        documentTools = AppBeans.get("thesis_DocflowTools");
        cardService = AppBeans.get(CardService.class);
        cardAttachmentTools = AppBeans.get("thesis_CardAttachmentTools");
        attachmentTools = AppBeans.get("thesis_AttachmentTools");
    }

    /**
     * Resolves keys from the host frame's message pack, whereas askAboutCopyResolution and
     * getAssignmentName use this class's own pack.
     */
    protected String getMessage(String key) {
        return messages.getMessage(frame.getMessagesPack(), key);
    }

    @Override
    public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
        // Outside an editor there is nothing to save, so the parent is taken from the table
        // selection and the flow continues directly at afterSaveEntity.
        if (frame instanceof Window.Editor) {
            super.actionPerform(component);
        } else {
            card = (Card) ((Table) frame.getComponentNN("cardsTable")).getSingleSelected();
            afterSaveEntity();
        }
    }

    @Override
    protected void afterSaveEntity() {
        // In an editor the parent is the editor's item, read after the save so the child links to
        // the stored card.
        if (frame instanceof Window.Editor) {
            card = (Card) ((Window.Editor) frame).getItem();
        }
        subCardActionPerform(null);
    }

    protected void subCardActionPerform(com.telsaria.cuba.gui.components.Component component) {
        // Opens the selection dialog in CREATE mode; the parent's excluded and included relation
        // sets restrict which child types are offered, and the chosen name goes to
        // openCardCreator.
        DocTypeSelect.runDialog(DocTypeSelectMode.CREATE,
                ParentCardRelationsConstraints.getInstance().getChildrenCardExcludedRelations(getCard()),
                ParentCardRelationsConstraints.getInstance().getChildrenCardIncludedRelations(getCard()),
                null, createAfterSelectAction()
        );
    }

    /**
     * Override point that lets subclasses change what happens once a type is chosen.
     */
    protected AfterSelectAction createAfterSelectAction() {
        return this::openCardCreator;
    }

    public Card getCard() {
        return card;
    }

    /**
     * A null name returns without creating anything; the dialog flag is read from the application
     * property on every call.
     */
    protected void openCardCreator(String entityName) {
        if (entityName == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        boolean cloneAttachmentDialogEnable = isCloneAttachmentsDialogEnable(entityName);
        openCardCreator(entityName, params, cloneAttachmentDialogEnable);
    }

    /**
     * The exact name "tm$Task" is checked before the document-creator test, so tasks never go
     * through the document creator.
     */
    protected void openCardCreator(String entityName, Map<String, Object> params, boolean cloneAttachmentDialogEnable) {
        if ("tm$Task".equals(entityName)) {
            openTaskCreator(entityName, params, cloneAttachmentDialogEnable);
        } else if (documentTools.isDocCreatorRequired(entityName)) {
            openDocCreator(entityName, params, cloneAttachmentDialogEnable);
        } else {
            openEditorWithoutDocCreator(entityName, params);
        }
    }

    /**
     * Example: a Doc parent with a resolution and the dialog flag off builds the task from the
     * resolution at once; a Task parent with cloneAttachmentsQuestion on and the flag on shows the
     * copy-choices dialog.
     */
    protected void openTaskCreator(String entityName, Map<String, Object> params, boolean cloneAttachmentDialogEnable) {
        if (card instanceof Doc && ((Doc) card).getResolution() != null
                && isNeedToAskAboutCopyResolution(entityName)) {
            // Cleared so cloneAttachments loads the parent's attachments fresh instead of reusing
            // a list from an earlier run of this instance.
            loadedAttachments = null;
            if (!cloneAttachmentDialogEnable) {
                createAndOpenTaskResolution(params, entityName);
            } else {
                askAboutCopyResolution(params, entityName);
            }
        } else if (cloneAttachmentsQuestion) {
            // Must be loaded before askAboutCopyTaskNameAndAttachments, which reads its size.
            loadedAttachments = getAttachmentsToCopy(card);
            if (!cloneAttachmentDialogEnable) {
                // Without a dialog, attachments, task name and description are all copied.
                createAndOpenCard(params, entityName, true, true);
            } else {
                askAboutCopyTaskNameAndAttachments(params, entityName);
            }
        } else {
            // No attachments and no copied text; a Doc parent still supplies the finish date.
            Card newCard = createNewCard(card, entityName, false);
            openCardEditor(entityName, newCard, params);
        }
    }

    /**
     * Hook for subclasses; here the resolution question is always allowed.
     */
    protected boolean isNeedToAskAboutCopyResolution(String entityName) {
        return true;
    }

    protected void askAboutCopyTaskNameAndAttachments(final Map<String, Object> params, final String entityName) {
        // Relies on loadedAttachments having been filled by openTaskCreator; an empty list removes
        // the attachments-only button and switches the message text.
        final boolean parentCardHasAttachments = !loadedAttachments.isEmpty();
        List<Action> actions = getCopyTaskNameAndAttachmentsActions(params, entityName, parentCardHasAttachments);
        frame.showOptionDialog(getMessage("copyAttachments.dialogHeader"),
                getMessage(parentCardHasAttachments
                        ? "copyAttachmentsThemeAndComment.dialogMessage"
                        : "copyThemeAndComment.dialogMessage"),
                Frame.MessageType.CONFIRMATION, actions);

        // Called after the dialog is shown so that it applies to this dialog, letting the user
        // close it without choosing.
        ThesisWindowsHelper.setTopmostDialogWindowClosable(true);
    }

    /**
     * Returns three buttons when the parent has attachments (copy all, attachments only, copy
     * nothing) and two otherwise.
     */
    protected List<Action> getCopyTaskNameAndAttachmentsActions(final Map<String, Object> params, final String entityName, final boolean parentCardHasAttachments){
        List<Action> actions = new ArrayList<>();

        actions.add(new DialogAction(DialogAction.Type.YES) {
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                // Attachment cloning is requested only if the parent has any, so copy all on a
                // parent without attachments copies only name and description.
                createAndOpenCard(params, entityName, parentCardHasAttachments, true);
            }

            @Override
            public String getCaption() {
                return CreateSubCardAction.this.getMessage("copyAll");
            }
        });

        if (parentCardHasAttachments) {
            actions.add(new AbstractAction("copyAttachmentsOnly") {
                @Override
                public String getCaption() {
                    return CreateSubCardAction.this.getMessage("copyAttachmentsOnly");
                }

                @Override
                public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                    createAndOpenCard(params, entityName, true, false);
                }
            });
        }

        actions.add(new DialogAction(DialogAction.Type.NO) {
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                createAndOpenCard(params, entityName, false, false);
            }

            @Override
            public String getCaption() {
                return CreateSubCardAction.this.getMessage("doNotCopy");
            }
        });

        return actions;
    }

    protected void askAboutCopyResolution(final Map<String, Object> params, final String entityName) {
        frame.showOptionDialog(
                messages.getMessage(CreateSubCardAction.class, "dialogs.copyResolutionCaption"),
                messages.getMessage(CreateSubCardAction.class, "dialogs.copyResolutionText"),
                Frame.MessageType.CONFIRMATION,
                getCopyResolutionActions(params, entityName)
        );
    }

    /**
     * YES builds the task from the resolution with the parent's attachments cloned; NO creates a
     * plain task without attachments or copied text.
     */
    protected List<Action> getCopyResolutionActions(final Map<String, Object> params, final String entityName) {
        return Arrays.asList(new DialogAction(DialogAction.Type.YES, true) {
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                createAndOpenTaskResolution(params, entityName);
            }
        }, new DialogAction(DialogAction.Type.NO) {
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                createAndOpenCard(params, entityName, false, false);
            }
        });
    }

    /**
     * The caller's map is copied so the document type and the out-of-templates flag do not leak
     * back; the child editor opens only when the creator closes with "windowCommit".
     */
    protected void openDocCreator(final String entityName, Map<String, Object> params, boolean cloneAttachmentDialogEnable) {
        Map<String, Object> docCreatorParams = new HashMap<>(params);
        ThesisScreenParameters.DOC_TYPE.set(docCreatorParams, entityName);
        ThesisScreenParameters.IN_TEMPLATES.set(docCreatorParams, false);
        DocCreatorWindow creator = AppBeans.get(DocumentTools.class)
                .createDocEditorOrDocCreator(docCreatorParams);

        creator.addListener(new com.telsaria.cuba.gui.components.Window.CloseListener() {
            @Override
            public void windowClosed(String actionId) {
                if ("windowCommit".equals(actionId)) {
                    // This fresh map shadows the method parameter, so the editor gets only
                    // justCreated and the optional initialTemplate, not the parameters given to
                    // openDocCreator.
                    Map<String, Object> params = new HashMap<>();
                    params.put("justCreated", true);
                    if (creator.getInitialTemplate() != null) {
                        params.put("initialTemplate", creator.getInitialTemplate());
                    }
                    // Because of short-circuit evaluation, attachments are loaded only when the
                    // question is enabled and the type is not excluded; an empty result opens the
                    // editor without asking.
                    if (cloneAttachmentsQuestion &&
                            !getDocTypesWithoutAttachments().contains(entityName) &&
                            CollectionUtils.isNotEmpty(
                                    loadedAttachments = getAttachmentsToCopy(card))) {

                        if (cloneAttachmentDialogEnable) {
                            askAboutCopyDocAttachments(creator, entityName, params);
                        } else {
                            // With the dialog off, parent attachments are merged in automatically.
                            creator.getDocument().setAttachments(
                                    copyAttachmentsFromList(creator.getDocument(), loadedAttachments));
                            openCardEditor(entityName, creator.getDocument(), params);
                        }
                    } else {
                        openCardEditor(entityName, creator.getDocument(), params);
                    }
                }
            }
        });
    }

    /**
     * Document types for which copying attachments is never offered; here only "df$PackageDoc".
     */
    protected List<String> getDocTypesWithoutAttachments() {
        return Arrays.asList("df$PackageDoc");
    }

    protected void askAboutCopyDocAttachments(final DocCreatorWindow creator, final String entityName,
                                              final Map<String, Object> params) {
        frame.showOptionDialog(
                getMessage("copyAttachments.dialogHeader"),
                getMessage("copyAttachments.dialogMessage"),
                Frame.MessageType.CONFIRMATION,
                getCopyDocAttachmentsActions(creator, entityName, params)
        );
    }

    /**
     * YES merges copied parent attachments with those the creator produced; NO keeps only the
     * creator's attachments.
     */
    protected List<Action> getCopyDocAttachmentsActions(final DocCreatorWindow creator, final String entityName,
                                                        final Map<String, Object> params){
        return Arrays.asList(new DialogAction(DialogAction.Type.YES, true) {
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                creator.getDocument().setAttachments(
                        copyAttachmentsFromList(creator.getDocument(), loadedAttachments));
                openCardEditor(entityName, creator.getDocument(), params);
            }
        }, new DialogAction(DialogAction.Type.NO) {
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                openCardEditor(entityName, creator.getDocument(), params);
            }
        });
    }

    /**
     * Boolean.valueOf yields true only for the text "true" in any case; a missing property gives
     * false. entityName is unused here but available to overrides.
     */
    protected boolean isCloneAttachmentsDialogEnable(String entityName) {
        return Boolean.valueOf(AppContext.getProperty("thesis" +
                ".createSubCardAction.cloneAttachmentDialogEnable"));
    }

    protected List<CardAttachment> getAttachmentsToCopy(Card card) {
        return cardAttachmentTools.getAttachmentsToCopy(card);
    }

    /**
     * Loads a fresh copy by id with a view that adds only description, so callers see the stored
     * description rather than the editor's instance.
     */
    protected Card reloadCard(Card card) {
        return (Card) dataService.load(
                new LoadContext(Card.class).setId(card.getId()).setView(
                        new View(Card.class, true).addProperty("description")
                )
        );
    }

    /**
     * The casts to Doc hold because openTaskCreator takes this path only for a Doc parent with a
     * resolution; attachments are always cloned here.
     */
    protected void createAndOpenTaskResolution(Map<String, Object> params, String entityName) {
        Task newTask = (Task) createNewCard(card, entityName, true);
        newTask.setTaskName(taskResolution.getTaskName((Doc) card, newTask));
        newTask.setFullDescr(taskResolution.getTaskFullDesc((Doc) card, newTask));
        openCardEditor(entityName, newTask, params);
    }

    /**
     * copyTaskNameAndDescription casts to Task, so only the task path passes true.
     */
    protected void createAndOpenCard(Map<String, Object> params, String entityName, boolean cloneAttachments,
                                     boolean copyTaskNameAndDescription) {
        Card newCard = createNewCard(card, entityName, cloneAttachments);
        if (copyTaskNameAndDescription) {
            copyTaskNameAndDescription((Task) newCard);
        }
        openCardEditor(entityName, newCard, params);
    }

    /**
     * A Task parent gives its name and full description unchanged; a Doc parent gives its theme,
     * cut to 500 characters, as the name and its comment as the description; any other parent
     * leaves both unset.
     */
    protected void copyTaskNameAndDescription(Task newCard) {
        if (card instanceof Task) {
            newCard.setTaskName(((Task) card).getTaskName());
            newCard.setFullDescr(((Task) card).getFullDescr());
        } else if (card instanceof Doc) {
            newCard.setTaskName(truncate(500, ((Doc) card).getTheme()));
            newCard.setFullDescr(((Doc) card).getComment());
        }
    }

    /**
     * Example: limit 500 and a 620-character theme return the first 500 characters; a
     * 120-character theme or null is returned as is.
     */
    protected String truncate(int limit, String source) {
        if (source == null) {
            return null;
        } else if (source.length() <= limit) {
            return source;
        } else {
            return source.substring(0, limit);
        }
    }

    /**
     * Attachments are cloned first; only a Task created under a Doc gets the planned finish date
     * and the setTaskFields hook, whose result replaces newCard.
     */
    protected Card createNewCard(Card srcCard, String entityName, boolean cloneAttachments) {
        Card newCard = (Card) metadata.create(entityName);
        if (cloneAttachments) {
            cloneAttachments(newCard);
        }
        if (newCard instanceof Task && srcCard instanceof Doc) {
            ((Task) newCard).setFinishDateTimePlan(getFinishDateTimePlanFromDoc());
            newCard = setTaskFields(newCard, (Doc) srcCard);
        }
        return newCard;
    }

    /**
     * Reads the parent field, not the srcCard argument, so it assumes the parent is a Doc; with no
     * planned date the task's planned finish is null.
     */
    protected Date getFinishDateTimePlanFromDoc() {
        Calendar calendar = new GregorianCalendar();
        Doc doc = (Doc) card;
        if (doc.getFinishDatePlan() != null) {
            calendar.setTime(doc.getFinishDatePlan());
            // Calendar.HOUR_OF_DAY is the 24-hour field, so the plan date's hour becomes 18:00 of
            // the same day; minutes and seconds are kept as stored.
            calendar.set(Calendar.HOUR_OF_DAY, 18);
            return calendar.getTime();
        }
        return null;
    }

    /**
     * Uses the cached list if one was loaded, otherwise fetches the parent's attachments now.
     */
    protected void cloneAttachments(Card newCard) {
        List<CardAttachment> attachments = loadedAttachments;
        if (attachments == null) {
            attachments = getAttachmentsToCopy(card);
        }
        newCard.setAttachments(cardAttachmentTools.cloneAttachmentsWithMain(attachments, newCard, true));
    }

    /**
     * Hook for subclasses to fill task fields from the parent document; here the card is returned
     * unchanged.
     */
    protected Card setTaskFields(Card newCard, Doc srcCard) {
        return newCard;
    }

    /**
     * The card parameter is the child and this.card the parent; the cast means every created
     * entity must be a TsCard. The editor id is the entity name plus ".edit", for example
     * "tm$Task.edit".
     */
    protected void openCardEditor(String entityName, final Card card, Map<String, Object> params) {
        card.setParentCard(this.card);
        ((TsCard) card).setUpdateParentCardFromTemplate(false);
        final Window.Editor window = frame.openEditor(
                entityName + ".edit",
                card,
                openType,
                params);

        window.addListener(actionId -> {
            // "commit", "windowCommit" and "windowCommitAndClose" refresh the parent screen; closing
            // without commit does not.
            if (actionId.equals("commit") || actionId.equals("windowCommit")
                    || actionId.equals("windowCommitAndClose")) {
                cardEditorClosed(card);
            }
        });

        // The flags start true and are cleared after the first call, so the hooks learn whether
        // this is the editor's first commit and the assignment is created only once per editor.
        window.getDsContext().addListener(new DsContext.CommitListener() {
            protected boolean firstBeforeCommit = true;
            protected boolean firstAfterCommit = true;

            public void beforeCommit(CommitContext context) {
                CreateSubCardAction.this.beforeCommit(context, card, firstBeforeCommit);
                firstBeforeCommit = false;
            }

            public void afterCommit(CommitContext context, Set<Entity> result) {
                CreateSubCardAction.this.afterCommit(card, firstAfterCommit);
                firstAfterCommit = false;
            }
        });
    }

    /**
     * Empty hook for subclasses, called before each commit of the child's editor.
     */
    protected void beforeCommit(CommitContext context, Card card, boolean firstBeforeCommit) {
    }

    /**
     * Links the reloaded child, the parent and the new assignment in a SubCardInfo, committed on
     * its own, apart from the editor's commit.
     */
    protected void createSubCardInfo(Assignment assignment, Card card) {
        Card parentCard = getCard();

        SubCardInfo subCardInfo = metadata.create(SubCardInfo.class);
        subCardInfo.setSubCard(reloadCard(card));
        subCardInfo.setParentCard(parentCard);
        subCardInfo.setSubCardCreatedAssignment(assignment);

        Set<Entity> toCommit = new HashSet<>();
        toCommit.add(subCardInfo);

        CommitContext commitContext = new CommitContext(toCommit);
        dataService.commit(commitContext);
    }

    /**
     * Runs only on the first commit, after the child exists in storage, so the reload below finds
     * it.
     */
    protected void afterCommit(Card card, boolean firstAfterCommit) {
        if (BooleanUtils.isTrue(firstAfterCommit)) {
            // Reloads the card so the description is read as persisted after the commit; for a
            // Task the service's comment text is appended to it, and a null description is treated
            // as empty.
            String comment = reloadCard(card).getDescription();
            String assignmentName;
            if (card instanceof Task) {
                // The service supplies a map whose "name" becomes the assignment name and whose
                // "comment" is appended to the description.
                Map<String, String> data = createSubCardService.createAssignmentName(card, getCard(), null, null);
                assignmentName = data.get("name");
                comment = (comment != null ? comment : "") + data.get("comment");
            } else {
                assignmentName = getAssignmentName(card);
            }
            // The assignment is created on the parent card, not on the child.
            Assignment assignment = createSubCardService.createAssignment(getCard(), assignmentName, comment);
            createSubCardInfo(assignment, card);
        }
    }

    /**
     * A Contract child gets the "Contract.Create" text; every other non-task child gets
     * "Doc.Create", both from this class's message pack.
     */
    protected String getAssignmentName(Card card) {
        String assignmentName;
        if (card instanceof Contract) {
            assignmentName = messages.getMessage(CreateSubCardAction.class, "Contract.Create");
        } else {
            assignmentName = messages.getMessage(CreateSubCardAction.class, "Doc.Create");
        }
        return assignmentName;
    }

    /**
     * Hook called when the child editor closes with a commit; the default refreshes the parent
     * screen.
     */
    protected void cardEditorClosed(Card card) {
        refreshAfterCommit();
    }

    /**
     * In an editor: reloads resolutionsDs, refreshes the card tree if initialized, shows
     * resolutionsPane and notifies the attachments frame; a resolutionsFrame without resolutionsDs
     * throws DevelopmentException. In a browser: reloads cardsTable's datasource.
     */
    protected void refreshAfterCommit() {
        if (frame instanceof Window.Editor) {
            ResolutionsFrame resolutionsFrame = ((ResolutionsFrame) ThesisWindowsHelper.getFrameById(frame, "resolutionsFrame"));
            if (resolutionsFrame != null) {
                Datasource resolutionsDs = resolutionsFrame.getDsContext().get("resolutionsDs");
                if (resolutionsDs == null) {
                    throw new DevelopmentException("Frame resolutionsFrame which is used with CreateSubCardAction must contain resolutionsDs");
                }
                resolutionsDs.refresh();
            }
            CardTreeFrame cardTreeFrame = ((CardTreeFrame) ThesisWindowsHelper.getFrameById(frame, "cardTreeFrame"));
            if (cardTreeFrame != null && cardTreeFrame.isInitialized()) {
                cardTreeFrame.refreshDs();
            }
            com.telsaria.cuba.gui.components.Component resolutionsPane = frame.getComponent("resolutionsPane");
            if (resolutionsPane != null) {
                resolutionsPane.setVisible(true);
            }
            Frame attachFrame = (Frame) frame.getComponent("cardAttachmentsFrame");
            if (attachFrame instanceof ThesisCardAttachmentsFrame) {
                ((ThesisCardAttachmentsFrame) attachFrame).onSubCardCreated();
            }
        } else {
            Table cardsTable = (Table) frame.getComponent("cardsTable");
            if (cardsTable != null) {
                cardsTable.getDatasource().refresh();
            }
        }
    }

    /**
     * The caption comes from the frame's message pack, using the action id as the key.
     */
    @Override
    public String getCaption() {
        return messages.getMessage(frame.getMessagesPack(), id);
    }

    /**
     * Parent attachments are cloned onto the document first, then the latest or main versions of
     * attachments the document already had from its template are appended.
     */
    protected List<CardAttachment> copyAttachmentsFromList(Doc doc, List<CardAttachment> attachments) {
        List<CardAttachment> newAttachments = cardAttachmentTools.cloneAttachmentsWithMain(attachments, doc, true);
        List<CardAttachment> attachmentsFromTemplate = doc.getAttachments();
        if (attachmentsFromTemplate != null) {
            newAttachments.addAll(cardAttachmentTools.getLastOrMainVersion(attachmentsFromTemplate, true).values());
        }
        return newAttachments;
    }

    /**
     * Opens a new empty entity with the given parameters; no attachments or task fields are
     * copied.
     */
    protected void openEditorWithoutDocCreator(String entityName, Map<String, Object> params) {
        openCardEditor(entityName, (Card) metadata.create(entityName), params);
    }
}
