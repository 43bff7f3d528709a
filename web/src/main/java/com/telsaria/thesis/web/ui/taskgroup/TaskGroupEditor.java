/*
 * Drives the edit screen for a task group, showing meeting fields such as date, chairman and
 * participants unless the group type is TASK_GROUP, and a template form when the item is a
 * template. init first builds the access data that sets isEditable, then wires the attachment
 * actions, the parent-card lookup and a drag-and-drop upload field. setItem, which reads
 * isEditable, adapts the fields to the type and template flag, defaults the initiator, turns a
 * passed pattern group into unsaved task rows, and sets up printing. Upload, paste and scan
 * attachments share one creator that stamps the current or substituted user, and the removal check
 * compares against that user. Closing may first create the group's new tasks through the embedded
 * task frame.
 */
package com.telsaria.thesis.web.ui.taskgroup;

import com.google.common.collect.Maps;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ClientType;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.FileMultiUploadField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.ScrollBoxLayout;
import com.telsaria.cuba.gui.components.SplitPanel;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.TokenList;
import com.telsaria.cuba.gui.components.UploadField;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.ThesisReportService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupAttachment;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.TaskPatternGroup;
import com.telsaria.thesis.core.enums.TaskGroupType;
import com.telsaria.thesis.core.global.ParentCardRelationsConstraints;
import com.telsaria.thesis.gui.components.lookup.SearchPickerFieldAdapter;
import com.telsaria.thesis.web.actions.ThesisRemoveAttachmentAction;
import com.telsaria.thesis.web.app.ThesisPrintManager;
import com.telsaria.thesis.web.ui.common.ReportHidingHelperBean;
import com.telsaria.thesis.web.ui.common.attachments.AttachmentCreateAction;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelect;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelectMode;
import com.telsaria.thesis.web.ui.taskgrouptask.TaskGroupTaskFrame;
import com.telsaria.thesis.web.ui.tools.AttachmentActionsTools;
import com.telsaria.thesis.web.ui.tools.AttachmentDownloadTools;
import com.telsaria.thesis.web.ui.tools.AttachmentTypeTools;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.thesis.web.ui.tools.FileDownloadTools;
import com.telsaria.thesis.web.ui.tools.RecognizedFileColumnTools;
import com.telsaria.thesis.web.ui.tools.ScanningActionsTools;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;
import com.telsaria.workflow.core.app.WorkCalendarService;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.global.WfConfig;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentActionsHelper;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentColumnGeneratorHelper;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.telsaria.workflow.gui.app.tools.AttachmentActionTools;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSplitPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class TaskGroupEditor extends AbstractEditor<TaskGroup> {
    /**
     * Optional pattern group passed in the "taskPatternGroup" parameter; setItem turns each of its
     * task patterns into a new row of the group.
     */
    protected TaskPatternGroup taskPatternGroup;
    protected TaskGroup taskGroup;
    /**
     * Taken from the "taskGroupCreated" parameter; when true, the create-from-pattern button is
     * shown and setItem may default the initiator.
     */
    protected boolean taskGroupCreated = false;
    /**
     * Set to true only by initTemplate. setItem writes it back into the item's template flag and
     * uses it to hide the print button.
     */
    protected boolean isTemplate = false;
    /**
     * Assigned in createAccessData from the access data's create-task check, so it has no meaning
     * before init has called that method.
     */
    protected boolean isEditable;

    @Named("participantDs")
    protected CollectionDatasource<User, UUID> usersDs;
    @Named("taskGroupTasksFrame.createFromPatternButton")
    protected Button createFromPatternButton;
    @Named("copyAttach")
    protected Button copyAttachBtn;
    @Named("createAttachBtn")
    protected PopupButton createPopup;
    @Named("taskGroupTasksFrame.addTask")
    protected Button addTask;
    @Named("taskGroupTasksFrame.createTasks")
    protected Button createTasks;
    @Named("parentCard")
    protected PickerField parentCardField;
    @Named("windowActions.printButton")
    protected PopupButton printButton;

    @Inject
    protected TabSheet tabsheet;

    @Inject
    protected DatasourceImpl<TaskGroup> taskGroupDs;
    @Inject
    protected Table<TaskGroupAttachment> attachmentsTable;
    @Inject
    protected CollectionDatasource<User, UUID> initiatorDs;
    @Inject
    protected CollectionDatasource<TaskGroupAttachment, UUID> attachmentsDs;

    @Inject
    protected TaskGroupTaskFrame taskGroupTasksFrame;

    @Inject
    protected Metadata metadata;
    @Inject
    protected Messages messages;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected UserSession userSession;
    @Inject
    protected Configuration configuration;

    @Inject
    protected TaskmanService taskmanService;

    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected WorkCalendarService workCalendarService;

    @Inject
    protected AttachmentDownloadTools attachmentDownloadTools;
    @Inject
    protected CardAttachmentTools cardAttachmentTools;
    @Inject
    protected ScanningActionsTools scanningActionsTools;
    @Inject
    protected RecognizedFileColumnTools recognizedFileColumnTools;
    @Inject
    protected UserSettingService userSettingService;
    @Inject
    protected AttachmentActionsTools attachmentActionsTools;
    @Inject
    protected AttachmentTypeTools attachmentTypeTools;
    @Inject
    protected AttachmentActionTools attachmentActionTools;
    @Inject
    protected ReportHidingHelperBean reportHidingHelperBean;
    @Inject
    protected ThesisReportService thesisReportService;

    @Inject
    protected SplitPanel split;

    @Inject
    protected TextField name;
    @Inject
    protected PopupButton createAttachBtn;
    @Inject
    protected Button editAttach;
    @Inject
    protected Button removeAttach;
    @Inject
    protected Button multiDownload;
    @Inject
    protected LookupField initiator;
    @Inject
    protected DateField dateMeet;
    @Inject
    protected TextField number;
    @Inject
    protected TextArea theme;
    @Inject
    protected TextField goal;
    @Inject
    protected LookupField chairman;
    @Inject
    protected LookupField secretary;
    @Inject
    protected TokenList participants;
    @Inject
    protected Label dateMeetLabel;
    @Inject
    protected Label numberLabel;
    @Inject
    protected Label themeLabel;
    @Inject
    protected Label goalLabel;
    @Inject
    protected Label chairmanLabel;
    @Inject
    protected Label participantsLabel;
    @Inject
    protected TextArea discussed;
    @Inject
    protected Label secretaryLabel;
    @Inject
    protected Label discussedLabel;
    @Inject
    protected Label discussionPaddingLabel;
    @Inject
    protected CheckBox global;
    @Inject
    protected Label globalLabel;
    @Inject
    protected TextField templateName;
    @Inject
    protected CollectionDatasource<TaskGroupTask, UUID> taskGroupTaskDs;
    /**
     * Prototype bean built per screen from the open parameters. It is also put into the screen
     * context under "accessData".
     */
    protected TaskGroupAccessData accessData;
    @Inject
    protected BoxLayout textParticipantsVbox;
    @Inject
    protected Label textParticipantsPaddingLabel;
    @Inject
    protected BoxLayout participantsVbox;

    @WindowParam
    protected Card parentCard;

    @Inject
    private BoxLayout fieldsBox;

    @Inject
    private ScrollBoxLayout templatePane;
    protected FileMultiUploadField multiUploadField;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        setShowSaveNotification(false);

        // Must come before everything below: it sets isEditable, which the upload field's
        // visibility and setItem depend on.
        createAccessData(params);
        applyAccessData();

        taskPatternGroup = (TaskPatternGroup) params.get("taskPatternGroup");

        if (params.containsKey("taskGroupCreated")) {
            taskGroupCreated = (Boolean) params.get("taskGroupCreated");
            createFromPatternButton.setVisible(taskGroupCreated);
        }

        // Initiator options are active users holding the role named 'task_initiator', sorted by
        // name. setItem relies on this list when it defaults the initiator.
        initiatorDs.setQuery("select u from tm$User u join u.userRoles ur where ur.role.name = 'task_initiator' and u.active = true order by u.name");
        if (initiator instanceof SearchPickerFieldAdapter) {
            initiator.setOptionsDatasource(initiatorDs);
        }

        // initialize table actions

        if (attachmentsTable != null) {
            // Create, edit and remove are registered before setItem, which may strip them again
            // from a read-only screen.
            initCreateAttachmentAction();
            initEditAttachmentAction(params);
            initRemoveAttachmentAction();
        }

        // Keeps the caption of the tab named "attachmentsTab" in step with the row count. For
        // example, three attachments give the message text followed by " (3)", and zero gives the
        // bare message.
        attachmentsDs.addCollectionChangeListener(
                (CollectionDatasource.CollectionChangeListener<TaskGroupAttachment, UUID>) e -> {
                    for (TabSheet.Tab tab : tabsheet.getTabs()) {
                        if (tab.getName() == null || !tab.getName().equals("attachmentsTab")) {
                            continue;
                        }
                        if (e.getDs().getItemIds().size() > 0) {
                            tab.setCaption(getMessage("TaskGroup.attachmentsTab") + " (" + e.getDs().getItemIds().size() + ")");
                        } else {
                            tab.setCaption(getMessage("TaskGroup.attachmentsTab"));
                        }
                    }
                }
        );

        copyAttachBtn.setAction(attachmentActionsTools.createCopyAction(attachmentsTable, getCopyActionParams()));
        copyAttachBtn.setCaption(messages.getMessage(this.getClass(), "actions.Copy"));

        // Shared by paste, multi-upload, scan and the drop field. The substituted creator stamped
        // here is what isCurrentUserCanRemoveAttachment later compares with the current user.
        AttachmentCreator creator = () -> {
            TaskGroupAttachment attachment = metadata.create(TaskGroupAttachment.class);
            TaskGroup taskGroup = taskGroupDs.getItem();
            attachment.setTaskGroup(taskGroup);
            attachment.setCreateTs(timeSource.currentTimestamp());
            attachment.setCreatedBy(userSession.getCurrentOrSubstitutedUser().getLoginLowerCase());
            attachment.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
            return attachment;
        };

        Action pasteAction = AttachmentActionsHelper.createPasteAction(attachmentsTable, creator);
        pasteAction.setCaption(messages.getMessage(this.getClass(), "buffer"));

        // The single-file create action is offered only when the workflow config enables the
        // one-attachment uploader. The popup then holds, in order: single file if enabled,
        // multi-upload, paste, scan.
        if (configuration.getConfig(WfConfig.class).getOneAttachmentUploaderEnabled()) {
            createPopup.addAction(new AttachmentCreateAction(attachmentsTable, WindowManager.OpenType.DIALOG) {

                @Override
                public Map<String, Object> getInitialValues() {
                    Map<String, Object> initialValues = new HashMap<>();
                    // getItem() is read when the action runs, so the attachment is linked to the
                    // item being edited at that moment.
                    initialValues.put("taskGroup", TaskGroupEditor.this.getItem());
                    initialValues.put("file", metadata.create(FileDescriptor.class));
                    return initialValues;
                }

                @Override
                public Map<String, Object> getWindowParams() {
                    return null;
                }

                @Override
                public String getCaption() {
                    return TaskGroupEditor.this.getMessage("file");
                }
            });
        }
        createPopup.addAction(attachmentActionTools.createMultiUploadAction(
                attachmentsTable, this, creator,
                WindowManager.OpenType.DIALOG, getMultiUploadActionParams()));
        createPopup.addAction(pasteAction);
        createPopup.addAction(scanningActionsTools.createScanAction(attachmentsTable, this, creator, getScanningActionParams()));

        // Copy and paste are also registered on the table itself. They are the actions that
        // survive the read-only pruning in setItem, together with Load.
        attachmentsTable.addAction(copyAttachBtn.getAction());
        attachmentsTable.addAction(pasteAction);

        AttachmentActionsHelper.createLoadAction(attachmentsTable, this);

        // Replaces plain lookup with a two-step choice. A card-type dialog, limited by the
        // parent-card relation rules for "tm$Task", hands the chosen meta class name to
        // openCardLookup; the current item's own meta class is the fallback.
        parentCardField.addAction(new AbstractAction("lookup") {
            @Override
            public void actionPerform(Component component) {
                String fallbackMC = TaskGroupEditor.this.getItem().getMetaClass().getName();
                DocTypeSelect.runDialog(
                        DocTypeSelectMode.SELECT,
                        ParentCardRelationsConstraints.getInstance().getParentCardExcludedRelations("tm$Task"),
                        ParentCardRelationsConstraints.getInstance().getParentCardIncludedRelations("tm$Task"),
                        fallbackMC,
                        (selectedMetaClass) -> openCardLookup(selectedMetaClass));
            }

            @Override
            public String getCaption() {
                return "";
            }

            @Override
            public boolean isEnabled() {
                // Disabled whenever the picker is read-only, even if the action itself is enabled.
                return super.isEnabled() && parentCardField.isEditable();
            }

            @Override
            public String getIcon() {
                return "components/pickerfield/images/lookup-btn.png";
            }
        });
        // The default open action is removed and a fresh one is added, so "open" ends up after the
        // custom lookup action.
        parentCardField.removeAction(parentCardField.getAction("open"));
        parentCardField.addOpenAction();

        initMultiDownload();

        Action editAction = attachmentsTable.getAction("edit");
        Action removeAction = attachmentsTable.getAction("remove");
        // Edit and remove are enabled only when the selection moves to a different, non-null
        // attachment that the current user may remove, so editing shares the removal permission
        // rule.
        attachmentsDs.addItemChangeListener(new Datasource.ItemChangeListener<TaskGroupAttachment>() {
            @Override
            public void itemChanged(Datasource.ItemChangeEvent<TaskGroupAttachment> e) {
                TaskGroupAttachment item = e.getItem();
                TaskGroupAttachment prevItem = e.getPrevItem();
                if (item != null && !item.equals(prevItem)) {
                    boolean enabled = attachmentsTable.getSingleSelected() != null && isCurrentUserCanRemoveAttachment(attachmentsTable.getSingleSelected());
                    if (editAction != null) {
                        editAction.setEnabled(enabled);
                    }
                    if (removeAction != null) {
                        removeAction.setEnabled(enabled);
                    }
                }
            }
        });

        // The drop zone starts on the main tab's layout; the cast expects that tab's component to
        // be a BoxLayout. Visibility follows isEditable, which createAccessData has already set.
        multiUploadField = attachmentActionsTools.createMultiUploadField(creator, attachmentsDs, this, new UploadField.DropZone((BoxLayout) tabsheet.getTabComponent("mainTab")));
        add(multiUploadField);
        multiUploadField.setVisible(isEditable);

        // Moves the drop zone to whichever tab is selected, but only while the upload field is
        // visible, so read-only screens never get a drop target.
        tabsheet.addSelectedTabChangeListener(e -> {
            TabSheet.Tab newTab = e.getSelectedTab();
            if (multiUploadField.isVisible()) {
                multiUploadField.setDropZone(new UploadField.DropZone((BoxLayout) tabsheet.getTabComponent(newTab.getName())));
            }
        });
    }

    protected void initMultiDownload() {
        attachmentDownloadTools.initMultiDownload(multiDownload, attachmentsTable);
    }

    protected void initCreateAttachmentAction() {
        CreateAction createAction = createAttachmentCreateAction();
        attachmentsTable.addAction(createAction);
    }

    protected void initEditAttachmentAction(Map<String, Object> params) {
        EditAction editAction = createEditAttachmentAction();
        // When params is not null, the same map object passed to init receives the "edit" entry;
        // only a null params gets a fresh map.
        Map<String, Object> map = (params == null) ? new HashMap<>() : params;

        map.put("edit", true);
        editAction.setWindowParams(map);
        attachmentsTable.addAction(editAction);
    }

    protected void initRemoveAttachmentAction() {
        Action removeAction = createRemoveAttachmentAction();
        removeAttach.setAction(removeAction);
        attachmentsTable.addAction(removeAction);
    }

    protected CreateAction createAttachmentCreateAction() {
        // getInitialValues reads the field taskGroup when the action runs, not when it is built;
        // that field is assigned in setItem.
        return new CreateAction(attachmentsTable) {
            @Override
            public Map<String, Object> getInitialValues() {
                Map<String, Object> values = new HashMap<>();
                values.put("taskGroup", taskGroup);
                values.put("file", metadata.create(FileDescriptor.class));
                return values;
            }

            @Override
            public Map<String, Object> getWindowParams() {
                return Collections.emptyMap();
            }
        };
    }

    protected EditAction createEditAttachmentAction() {
        return new EditAction(attachmentsTable, WindowManager.OpenType.DIALOG);
    }

    protected Action createRemoveAttachmentAction() {
        return new RemoveAction(attachmentsTable, false) {
            @Override
            protected void confirmAndRemove(Set selected) {
                for (Attachment attachment : (Set<Attachment>)selected) {
                    if (!isCurrentUserCanRemoveAttachment(attachment)) {
                        App.getInstance().getWindowManager().showNotification(AppBeans.get(Messages.class)
                                .getMessage(ThesisRemoveAttachmentAction.class, "youCanNotRemoveAttachments"), Frame.NotificationType.HUMANIZED);
                        return;
                    }
                }

                super.confirmAndRemove(selected);
            }
        };
    }

    /**
     * The copy, scan and multi-upload parameter maps are built the same way: an empty map that the
     * attachment type tools fill with excluded attachment types.
     */
    protected Map<String, Object> getCopyActionParams() {
        Map<String, Object> pasteActionParams = Maps.newHashMap();
        attachmentTypeTools.addExcludedAttachmentTypes(pasteActionParams);
        return pasteActionParams;
    }

    protected Map<String, Object> getScanningActionParams() {
        Map<String, Object> scanningActionParams = Maps.newHashMap();
        attachmentTypeTools.addExcludedAttachmentTypes(scanningActionParams);
        return scanningActionParams;
    }

    protected Map<String, Object> getMultiUploadActionParams() {
        Map<String, Object> multiUploadActionParams = Maps.newHashMap();
        attachmentTypeTools.addExcludedAttachmentTypes(multiUploadActionParams);
        return multiUploadActionParams;
    }

    /**
     * Unsaved attachments may always be removed. A saved one only by an administrator, or when the
     * current or substituted user equals the attachment's substituted creator.
     */
    protected boolean isCurrentUserCanRemoveAttachment(Attachment attachment) {
        if(PersistenceHelper.isNew(attachment)) {
            return true;
        }
        return userSessionTools.isCurrentUserAdministrator() ||
                userSessionSource.getUserSession().getCurrentOrSubstitutedUser().equals(attachment.getSubstitutedCreator());
    }

    protected void openCardLookup(String entityName) {
        // A null name means the type dialog produced no choice, so no lookup opens.
        if (entityName == null) {
            return;
        }
        Map<String, Object> openParams = new HashMap<>();
        // "exclItem" is always passed as null. "exclItems" is added only for the task type,
        // listing tasks already linked by rows of this group so they cannot be picked again.
        openParams.put("exclItem", null);
        List<Task> excludeIdList = new ArrayList<>();
        // Compared with the effective meta class name, so an extended task entity still counts as
        // a task.
        if (metadata.getExtendedEntities().getEffectiveMetaClass(Task.class).getName().equals(entityName)) {
            Collection<TaskGroupTask> tgtList = taskGroupTaskDs.getItems();
            for (TaskGroupTask tgt : tgtList) {
                if (tgt.getTask() != null) {
                    excludeIdList.add(tgt.getTask());
                }
            }
            openParams.put("exclItems", excludeIdList);
        }

        openLookup(entityName + ".browse",
                items -> {
                    if (items != null && items.size() > 0) {
                        // Only the first selected card becomes the parent, even if the lookup
                        // returns several.
                        Card parent = (Card) items.iterator().next();
                        getItem().setParentCard(parent);

                        final List<CardAttachment> attachments = cardAttachmentTools.getAttachmentByCard(parent);
                        // When the parent has attachments, the user is asked whether to copy them.
                        // Yes clones them for this group and adds them to the attachment
                        // datasource, still unsaved; Cancel only closes the dialog.
                        if (isAttachmentDialogNeeded(attachments, parent)) {
                            showOptionDialog(
                                    getMessage("dialog.caption"),
                                    formatMessage("dialog.message",
                                            AppBeans.get(MessageTools.class).getEntityCaption(taskGroupDs.getMetaClass()).toLowerCase()),
                                    Frame.MessageType.CONFIRMATION,
                                    new Action[]{
                                            new DialogAction(DialogAction.Type.YES, true) {
                                                @Override
                                                public void actionPerform(Component component) {
                                                    List cloneCardAttachments = cardAttachmentTools.cloneAttachments(attachments, taskGroup);

                                                    for (TaskGroupAttachment cardAttachment : (List<TaskGroupAttachment>) cloneCardAttachments) {
                                                        attachmentsDs.addItem(cardAttachment);
                                                    }
                                                }
                                            },
                                            new DialogAction(DialogAction.Type.CANCEL) {
                                            }
                                    }
                            );
                        }
                    }
                },
                WindowManager.OpenType.THIS_TAB,
                openParams);
    }

    /**
     * True whenever the list has any entry. The parent card argument is not used here.
     */
    protected boolean isAttachmentDialogNeeded(List<CardAttachment> attachments, Card parentCard) {
        return attachments.size() > 0;
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        // Caches the edited item; later code in this class and in the attachment actions reads
        // this field rather than calling getItem().
        taskGroup = getItem();

        if (TaskGroupType.TASK_GROUP.equals(taskGroup.getTaskGroupType())) {
            setTaskGroupFieldsEditable();
        }
        if (taskGroup.getTemplate()) {
            initTemplate();
        }
        if (PersistenceHelper.isNew(taskGroup)) {
            // A new item is flagged as modified on its datasource, so it counts as changed even
            // before any field is edited.
            taskGroupDs.modified(taskGroup);
        }

        // isTemplate is true only if initTemplate ran above, so this writes back the flag the item
        // already had.
        taskGroup.setTemplate(isTemplate);

        if (taskGroup.getTemplate()) {
            setFocusComponent("templateName");
        } else {
            setFocusComponent("name");
        }

        // A parent card passed as a window parameter overrides whatever parent the item had.
        if (parentCard != null) {
            taskGroup.setParentCard(parentCard);
        }

        // On a read-only screen every table action except Load and Copy is removed. Iterating over
        // a copy of the list lets removeAction change the table's own collection during the loop.
        if (taskGroup.getTemplate() && !isEditable || !isEditable) {
            ArrayList<Action> actions = new ArrayList<>(attachmentsTable.getActions());
            for (Action a : actions) {
                if (attachmentsTable.getActions().contains(a) && !a.getId().equals("actions.Load") && !a.getId().equals("actions.Copy"))
                    attachmentsTable.removeAction(a);
            }
        }
        if (attachmentsTable != null) {
            FileDownloadTools.initGeneratedColumn(attachmentsTable, "file");
            AttachmentColumnGeneratorHelper.addSizeGeneratedColumn(attachmentsTable);
            recognizedFileColumnTools.initGeneratedColumnRecognizedFileDescriptor(attachmentsTable);
        }

        // Defaults the initiator on a freshly created group. The current user is set only if the
        // initiator query finds them, that is, an active user with the initiator role. The search
        // picker variant filters by the user's name.
        if (taskGroupCreated && taskGroup.getInitiator() == null) {
            // This local variable hides the injected initiator field of the same name.
            LookupField initiator = (LookupField) getComponent("initiator");
            User user = AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser();

            if (initiator instanceof SearchPickerFieldAdapter) {
                initiatorDs.refresh(Collections.singletonMap("searchString", user.getName()));
            } else {
                initiatorDs.refresh();
            }

            if (initiatorDs.containsItem(user.getId())) {
                initiator.setValue(user);
            }
        }

        if (taskPatternGroup != null) {
            // Each pattern becomes a cloned task stamped with the current time. When it has a
            // duration, its planned finish is that time plus the duration in the task's time unit,
            // computed by the work calendar service.
            for (TaskPattern taskPattern : taskPatternGroup.getTaskPatterns()) {
                Task task = taskmanService.cloneTask(taskPattern);
                task.setCreateDateTime(timeSource.currentTimestamp());
                task.setState(",New,");

                if (task.getDuration() != null) {
                    Date finishDateTimePlan = workCalendarService.addInterval(task.getCreateDateTime(), task.getDuration(), task.getTimeUnit());
                    task.setFinishDateTimePlan(finishDateTimePlan);
                }

                // The pattern's task becomes a row of the group with no task yet, like a row added
                // by hand: the group's task creation makes the task from the row's fields.
                TaskGroupTask taskGroupTask = metadata.create(TaskGroupTask.class);
                taskGroupTask.setTaskGroup(taskGroup);
                taskGroupTask.setDescr(task.getTaskName());
                taskGroupTask.setFullDescr(task.getFullDescr());
                taskGroupTask.setPriority(task.getPriority());
                taskGroupTask.setTaskType(task.getTaskType());
                taskGroupTask.setFinishDate(task.getFinishDateTimePlan());
                if (task.getDuration() != null) {
                    taskGroupTask.setDuration(task.getDuration());
                    taskGroupTask.setTimeUnit(task.getTimeUnit());
                }
                if (task.getRoles() != null) {
                    // Users are copied by role code into the row's executor, initiator, controller
                    // and observer. If two roles share a code, the later one overwrites the
                    // earlier; other codes are ignored.
                    for (CardRole cardRole : task.getRoles()) {
                        if ("20-Executor".equals(cardRole.getCode())) {
                            taskGroupTask.setUser(cardRole.getUser());
                        } else if ("10-Initiator".equals(cardRole.getCode())) {
                            taskGroupTask.setInitiator(cardRole.getUser());
                        } else if ("30-Controller".equals(cardRole.getCode())) {
                            taskGroupTask.setController(cardRole.getUser());
                        } else if ("90-Observer".equals(cardRole.getCode())) {
                            taskGroupTask.setObserver(cardRole.getUser());
                        }
                    }
                }
                taskGroupTaskDs.addItem(taskGroupTask);
            }
        }
        createAttachBtn.setVisible(isEditable);
        editAttach.setVisible(isEditable);
        removeAttach.setVisible(isEditable);

        // Template items hide this button again just below, so the template check must stay after
        // this line.
        createFromPatternButton.setVisible(taskGroupCreated);

        if (taskGroup.getTemplate() && taskGroupTasksFrame != null) {
            if (addTask != null) {
                addTask.setVisible(false);
            }
            if (createTasks != null) {
                createTasks.setVisible(false);
            }
            if (createFromPatternButton != null) {
                createFromPatternButton.setVisible(false);
            }
        }

        String reportName = messages.getMessage(ThesisPrintManager.class, "printTaskGroupReportName");
        // The button is hidden when the report group is hidden. Otherwise the print action is
        // added only if the report is available to the current user, and in that case the button
        // is shown unless the item is a template. In the remaining case visibility is left
        // untouched.
        if (reportHidingHelperBean.isReportHidden("taskGroupReports")) {
            printButton.setVisible(false);
        } else if (thesisReportService.isReportAvailableForCurrentUser(reportName)) {
            printButton.addAction(new AbstractAction(getMessage("print")) {

                @Override
                public void actionPerform(Component component) {
                    // Unsaved changes trigger a save prompt. Yes prints only if commit succeeds;
                    // No closes the dialog without printing.
                    if (getDsContext().isModified()) {
                        showOptionDialog(
                                TaskGroupEditor.this.getMessage("printUnsave.caption"),
                                TaskGroupEditor.this.getMessage("printUnsave.msg"),
                                Frame.MessageType.CONFIRMATION,
                                new Action[]{
                                        new DialogAction(DialogAction.Type.YES, true) {
                                            @Override
                                            public void actionPerform(Component component) {
                                                if (commit()) {
                                                    AppBeans.get(ThesisPrintManager.class).printReport(taskGroup, "printTaskGroupReportName");
                                                }
                                            }
                                        },
                                        new DialogAction(DialogAction.Type.NO)
                                }
                        );
                    } else {
                        AppBeans.get(ThesisPrintManager.class).printReport(taskGroup, "printTaskGroupReportName");
                    }
                }

                @Override
                public String getCaption() {
                    return TaskGroupEditor.this.getMessage("printTaskGroupReportName");
                }
            });
            printButton.setVisible(!isTemplate);
        }

        sortTasks();
    }

    /**
     * Sort taskTableFrame taskGroupTasksDs
     */
    protected void sortTasks() {
        if (!isTaskTableSort() && taskGroupTasksFrame != null) {
            taskGroupTasksFrame.sortDatasource();
        }
    }

    protected boolean isTaskTableSort() {
        // Reads the web client's saved settings XML for the "tm$TaskGroup.edit" screen. Blank
        // settings mean no saved sort.
        String setting = userSettingService.loadSetting(ClientType.WEB, "tm$TaskGroup.edit");
        if (StringUtils.isNotBlank(setting)) {
            Document document = Dom4j.readDocument(setting);

            // Only the first "components" element is searched. It looks for the component named
            // "taskGroupTasksFrame.tasksTable" that has a "columns" child with a non-blank
            // sortProperty.
            for (Iterator e = Dom4j.elements(document.getRootElement(), "components").get(0).elementIterator("component"); e.hasNext(); ) {
                Element e1 = (Element) e.next();
                if (e1.attributeValue("name").equals("taskGroupTasksFrame.tasksTable")) {
                    for (Element element : Dom4j.elements(e1)) {
                        if (element.getName().equals("columns") && StringUtils.isNotBlank(element.attributeValue("sortProperty")))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Despite the name, this only hides the meeting fields, their labels and the participant and
     * discussion boxes, and sets the task-group edit caption.
     */
    protected void setTaskGroupFieldsEditable() {
        setCaption(getMessage("TaskGroup.edit"));
        dateMeet.setVisible(false);
        number.setVisible(false);
        theme.setVisible(false);
        goal.setVisible(false);
        chairman.setVisible(false);
        secretary.setVisible(false);
        textParticipantsVbox.setVisible(false);
        textParticipantsPaddingLabel.setVisible(false);
        participantsVbox.setVisible(false);

        dateMeetLabel.setVisible(false);
        numberLabel.setVisible(false);
        themeLabel.setVisible(false);
        goalLabel.setVisible(false);
        chairmanLabel.setVisible(false);
        secretaryLabel.setVisible(false);

        discussed.setVisible(false);
        discussedLabel.setVisible(false);
        discussionPaddingLabel.setVisible(false);
    }

    /**
     * Shows the global flag and marks the screen as a template. Template name and attachment
     * creation follow isEditable, the caption depends on the group type, task creation buttons are
     * hidden, and name and initiator stop being required.
     */
    protected void initTemplate() {
        globalLabel.setVisible(true);
        global.setVisible(true);
        isTemplate = true;
        templateName.setEditable(isEditable);
        createPopup.setVisible(isEditable);

        if (TaskGroupType.TASK_GROUP.equals(taskGroup.getTaskGroupType())) {
            setCaption(getMessage("TaskGroupPattern.edit"));
        } else {
            setCaption(getMessage("ProtocolPattern.edit"));
        }

        if (addTask != null) {
            addTask.setVisible(false);
        }
        if (createTasks != null) {
            createTasks.setVisible(false);
        }
        name.setRequired(false);
        initiator.setRequired(false);
    }

    protected boolean isCreatedTasks() {
        // Delegates the question entirely to the embedded task frame.
        return taskGroupTasksFrame.isCreatedTasks();
    }

    /**
     * Calls the inherited commitAndClose directly, skipping the new-task prompt of the override
     * below; the dialog actions there use it.
     */
    public void superCommitAndClose() {
        super.commitAndClose();
    }

    @Override
    public void commitAndClose() {
        // Saves directly when the screen is read-only, the item is a template, or the task frame
        // has no new tasks. Otherwise the user is asked whether to create them first.
        if (!isEditable || taskGroup.getTemplate() || !taskGroupTasksFrame.hasNewTasks(false)) {
            super.commitAndClose();
        }
        else {
            showOptionDialog(
                    getMessage("taskCopyAttachments.dialogHeader"),
                    getMessage("taskCopyAttachments.dialogMessage"),
                    MessageType.CONFIRMATION,
                    new Action[]{
                            new DialogAction(DialogAction.Type.YES, true) {
                                @Override
                                public void actionPerform(Component component) {
                                    // Commits and closes only if task creation reports success; on
                                    // failure the editor stays open.
                                    if (taskGroupTasksFrame.createTasks(false)) {
                                        superCommitAndClose();
                                    }
                                }
                            },
                            new DialogAction(DialogAction.Type.NO) {
                                @Override
                                public void actionPerform(Component component) {
                                    // No still saves and closes, but without creating the new
                                    // tasks.
                                    superCommitAndClose();
                                }
                            }
                    }
            );

            // Makes the confirmation dialog just opened closable by its window control.
            ThesisWindowsHelper.setTopmostDialogWindowClosable(true);
        }
    }

    @Override
    public void applySettings(Settings settings) {
        // Runs after the saved settings are applied, so the fixed split position always replaces
        // any stored one: 120 pixels for task groups, 350 for other types.
        super.applySettings(settings);

        if (TaskGroupType.TASK_GROUP.equals(getItem().getTaskGroupType())) {
            ((AbstractSplitPanel)WebComponentsHelper.unwrap(split)).setSplitPosition(120, Sizeable.Unit.PIXELS);
        } else {
            ((AbstractSplitPanel)WebComponentsHelper.unwrap(split)).setSplitPosition(350, Sizeable.Unit.PIXELS);
        }
    }

    protected void createAccessData(Map<String, Object> params) {
        // Fetched as a prototype bean built with the open parameters, so each screen gets its own
        // instance.
        accessData = (TaskGroupAccessData)AppBeans.getPrototype("thesis_TaskGroupAccessData", params);
        getContext().getParams().put("accessData", accessData);

        isEditable = accessData.isCurrentUserCreateTask();
    }

    protected void applyAccessData() {
        // The template pane's visibility follows the access data. Every editable component that
        // fieldsBox returns becomes editable only if the current user may create tasks.
        templatePane.setVisible(accessData.getTemplate());
        for (Component component : fieldsBox.getComponents())
            if (component instanceof Component.Editable)
                ((Component.Editable) component).setEditable(accessData.isCurrentUserCreateTask());

    }
}
