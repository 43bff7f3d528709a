/*
 * Turns email data held in the reminder cache into a card. accept reads the action and entity
 * name, resolves the meta class, pops the cached subject, body and file-descriptor ids by the
 * "key" UUID, and loads the descriptors before calling executeAction. For "create" it opens either
 * the doc-creator screen, whose listener fills the document before its editor opens, or an editor
 * on a new pre-filled card. For "update" it opens the "addFilesInCard" screen with the loaded
 * files. Missing permissions, missing attachments and unknown actions show warnings, while a
 * non-card entity throws AccessDeniedException.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AccessDeniedException;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.ReminderCacheService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.tools.DocumentTools;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unused")
public class CreateCardFromEmailController extends Screen implements ThesisWebWindowManagerImpl.ScreenRunnable {

    /**
     * Accepted values of the "actionId" parameter; any other value gives the actionNotFound
     * warning.
     */
    public static final String CREATE = "create";
    public static final String UPDATE = "update";
    /**
     * Keys of the map stored in the reminder cache under the "key" UUID.
     */
    public static final String SUBJECT = "subject";
    public static final String BODY = "body";
    public static final String FILE_DESCRIPTOR_IDS = "fileDescriptorIds";
    protected static final Log log = LogFactory.getLog(CreateCardFromEmailController.class);

    /**
     * Set in accept just before executeAction, which needs both, so executeAction cannot run
     * before accept.
     */
    protected WindowConfig windowConfig;
    protected DocumentTools documentTools;

    protected String actionId;
    protected String entityName;
    protected MetaClass metaClass;

    /**
     * These stay null when the cache holds no entry for the key.
     */
    protected String subject;
    protected String body;
    protected List<FileDescriptor> fileDescriptors;

    @Override
    public void accept(Map<String, Object> params) {
        // A null map fails at once with a message naming this class, before any cache entry is
        // popped.
        if (params == null) {
            throw new NullPointerException(CreateCardFromEmailController.class.getSimpleName() + ": params is null");
        }
        this.actionId = (String) params.get("actionId");
        this.entityName = (String) params.get("entityName");
        if (entityName == null) {
            throw new NullPointerException(CreateCardFromEmailController.class.getSimpleName() + ": entity name is null");
        }
        this.metaClass = AppBeans.get(Metadata.class).getSession().getClass(entityName);

        ReminderCacheService reminderCacheService = AppBeans.get(ReminderCacheService.class);

        // pop takes the entry out of the cache, so a second accept with the same key finds nothing
        // and leaves the email fields unset.
        Map<String, Object> properties = (Map<String, Object>) reminderCacheService.pop(UuidProvider.fromString((String) params.get("key")));
        // Without a cache entry, create opens an empty card and update stops at the
        // missing-attachments warning.
        if (properties != null) {
            this.subject = (String) properties.get(SUBJECT);
            this.body = (String) properties.get(BODY);
            this.fileDescriptors = getFileDescriptorsByIds((List<UUID>) properties.get(FILE_DESCRIPTOR_IDS));
        }
        windowConfig = AppBeans.get(WindowConfig.class);
        documentTools = AppBeans.get("thesis_DocflowTools");
        // Runs only after both beans are in place, because createCard uses documentTools and the
        // update branch uses windowConfig.
        executeAction();
    }

    public void executeAction() {
        // The entity's Java class must be Card or a subclass; any other type throws
        // AccessDeniedException instead of showing a notification.
        if (Card.class.isAssignableFrom(this.metaClass.getJavaClass())) {
            if (CREATE.equals(this.actionId)) {
                // Checks the entity-operation target built as entityName plus ":create", for
                // example "tm$Task:create" for the entity name "tm$Task".
                if (AppBeans.get(UserSessionSource.class).getUserSession().isPermitted(
                        PermissionType.ENTITY_OP, this.entityName + ":" + "create")) {
                    createCard();
                } else {
                    App.getInstance().getWindowManager().showNotification(
                            AppBeans.get(Messages.class).getMessage(AppConfig.getMessagesPack(), "accessDenied.message"),
                            Frame.NotificationType.WARNING);
                }
            } else if (UPDATE.equals(this.actionId)) {
                // The attachment check comes before the permission check, so a user lacking update
                // rights still gets the missing-attachments warning when no files were loaded.
                if (fileDescriptors == null || fileDescriptors.isEmpty()) {
                    App.getInstance().getWindowManager().showNotification(
                            AppBeans.get(Messages.class).getMessage(this.getClass(), "error.attachmentsIsEmpty"),
                            Frame.NotificationType.WARNING);
                    return;
                } else if (!AppBeans.get(UserSessionSource.class).getUserSession().isPermitted(
                        PermissionType.ENTITY_OP, this.entityName + ":" + "update")) {
                    App.getInstance().getWindowManager().showNotification(
                            AppBeans.get(Messages.class).getMessage(AppConfig.getMessagesPack(), "accessDenied.message"),
                            Frame.NotificationType.WARNING);
                    return;
                }
                // The update branch builds no card; the target screen gets only the entity name
                // and the loaded descriptors.
                WindowInfo windowInfo = windowConfig.getWindowInfo("addFilesInCard");
                Map<String, Object> params = new HashMap<>();
                params.put("entityName", this.entityName);
                params.put("fileDescriptors", this.fileDescriptors);
                App.getInstance().getWindowManager().openWindow(windowInfo, WindowManager.OpenType.NEW_TAB, params);
            } else {
                App.getInstance().getWindowManager().showNotification(
                        AppBeans.get(Messages.class).getMessage(this.getClass(), "error.actionNotFound"),
                        Frame.NotificationType.WARNING);
            }
        } else {
            throw new AccessDeniedException(PermissionType.ENTITY_OP, "Unable to access " + this.entityName);
        }
    }

    protected void createCard() {
        WindowConfig windowConfig = AppBeans.get(WindowConfig.class);
        WindowInfo windowInfo;
        // The default editor id is the entity name plus ".edit", for example "tm$Task.edit"; it is
        // replaced when the entity needs the doc creator.
        windowInfo = windowConfig.getWindowInfo(this.entityName + ".edit");
        if (documentTools.isDocCreatorRequired(this.entityName)) {
            windowInfo = windowConfig.getWindowInfo("docCreatorItem");
            Map<String, Object> params = new HashMap<>();
            ThesisScreenParameters.DOC_TYPE.set(params, this.entityName);
            // The callback fills the document the creator builds, just before its editor opens;
            // the map fillCard returns is dropped here, so the email.* parameters do not reach
            // that editor.
            CreateDocMenuItemController.EditorOpenListener editorOpenListener = doc -> {
                fillCard(doc, subject, body, this.fileDescriptors);
            };
            params.put("editorListener", editorOpenListener);
            App.getInstance().getWindowManager().openWindow(windowInfo, WindowManager.OpenType.NEW_TAB, params);
        } else {
            // Without a creator, a new instance of the meta class is filled, and fillCard's result
            // becomes the editor parameters.
            Card card = (Card) AppBeans.get(Metadata.class).create(this.metaClass);
            Map<String, Object> params = fillCard(card, subject, body, this.fileDescriptors);
            App.getInstance().getWindowManager().openEditor(windowInfo, (Entity) card, WindowManager.OpenType.NEW_TAB, params);
        }
    }

    /**
     * Blank subject or body is skipped. Subject sets the task name on a Task or the theme on a
     * SimpleDoc; body sets the full description on a Task or the comment on a Doc. Each non-blank
     * value is also returned under its email.* key. For example, subject "Report" with a blank
     * body gives a Task the name "Report" and a result holding only email.subject.
     */
    protected Map<String, Object> fillCard(Card card, String subject, String body, List<FileDescriptor> fileDescriptors) {
        Map<String, Object> result = new HashMap<>();
        if (StringUtils.isNotBlank(subject)) {
            if (card instanceof Task) {
                ((Task) card).setTaskName(subject);
            } else if (card instanceof SimpleDoc) {
                ((SimpleDoc) card).setTheme(subject);
            }
            result.put("email.subject", subject);
        }
        if (StringUtils.isNotBlank(body)) {
            if (card instanceof Task) {
                ((Task) card).setFullDescr(body);
            } else if (card instanceof Doc) {
                ((Doc) card).setComment(body);
            }
            result.put("email.body", body);
        }
        // Attachments are added whether or not the subject or body was set.
        addAttachment(card, fileDescriptors);
        return result;
    }

    protected void addAttachment(Card card, List<FileDescriptor> fileDescriptors) {
        // A null list leaves the card's attachments untouched; an empty list still runs the type
        // query and sets the list.
        if (fileDescriptors == null) return;
        DataService dataService = AppBeans.get(DataService.class);
        LoadContext<AttachmentType> ctx = new LoadContext<>(AttachmentType.class).setView("_local");
        ctx.setQueryString("select att from wf$AttachmentType att where att.isDefault = true");
        // Takes the first default attachment type; when none exists, next() throws
        // NoSuchElementException.
        AttachmentType type = dataService.loadList(ctx).iterator().next();
        // New attachments are appended to the card's existing list; otherwise a list sized to the
        // file count is created.
        List<CardAttachment> cardAttachments = card.getAttachments() != null ? card.getAttachments()
                : new ArrayList<>(fileDescriptors.size());
        for (FileDescriptor fileDescriptor : fileDescriptors) {
            CardAttachment ca = AppBeans.get(Metadata.class).create(CardAttachment.class);
            ca.setCard(card);
            ca.setFile(fileDescriptor);
            ca.setAttachType(type);
            // The extension after the last dot is dropped, so "plan.v2.pdf" becomes "plan.v2" and
            // a name with no dot is kept whole.
            ca.setName(StringUtils.substringBeforeLast(fileDescriptor.getName(),"."));
            // Each attachment starts at version 1 and records the current or substituted user and
            // the current timestamp as its creator.
            ca.setVersionNum(1);
            ca.setCreatedBy(AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser().getLogin());
            ca.setCreateTs(AppBeans.get(TimeSource.class).currentTimestamp());
            ca.setSubstitutedCreator(AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser());
            cardAttachments.add(ca);
        }
        card.setAttachments(cardAttachments);
    }

    /**
     * Loads all descriptors whose ids are in the list with one IN query using the _local view; ids
     * with no matching row are simply absent from the result.
     */
    protected List<FileDescriptor> getFileDescriptorsByIds(List<UUID> uuids) {
        LoadContext<FileDescriptor> ctx = new LoadContext<>(FileDescriptor.class).setView("_local");
        ctx.setQueryString("select fd from sys$FileDescriptor fd where fd.id in :uuids")
                .setParameter("uuids", uuids);
        return AppBeans.get(DataService.class).loadList(ctx);
    }
}
