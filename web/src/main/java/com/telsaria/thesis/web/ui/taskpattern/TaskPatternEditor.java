/*
 * Edit screen for a task pattern: it fills defaults on new items, applies the rules of an
 * access-data bean to the layout, frames, tabs and checkboxes, and validates roles and schedules
 * before saving. Most state is built in setItem (taskPattern, accessData, the multi-upload field,
 * copied ACLs), so the tab and property listeners registered in init rely on setItem having run
 * before they fire. When the item is copied from another card, its dynamic attribute values and
 * permits are carried over. The permits wait in externalCardAcl until a security tab is opened,
 * and the commit listener adds any left to the commit. Security and project tabs are prepared
 * lazily when selected.
 */
package com.telsaria.thesis.web.ui.taskpattern;

import com.google.common.collect.Lists;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.CategoryAttributeValue;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.FileMultiUploadField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.RuntimePropertiesFrame;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.UploadField;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.DynamicAttributesEntity;
import com.telsaria.cuba.gui.data.RuntimePropsDatasource;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.HierarchicalDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.RuntimePropsDatasourceImpl;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.CardSecurityService;
import com.telsaria.thesis.core.app.RuntimePropertiesService;
import com.telsaria.thesis.core.app.SecurityTools;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.ServiceDeskControllerConfig;
import com.telsaria.thesis.core.entity.AbstractTask;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.Project;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.core.entity.StartTaskScheduleAction;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.Templatable;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.global.ParentCardRelationsConstraints;
import com.telsaria.thesis.web.ui.basic.editor.SelectParentCardAction;
import com.telsaria.thesis.web.ui.common.CardProjectsFrame;
import com.telsaria.thesis.web.ui.common.CardSecurityFrame;
import com.telsaria.thesis.web.ui.common.CardTabSheetHelper;
import com.telsaria.thesis.web.ui.common.DurationValueChangeListener;
import com.telsaria.thesis.web.ui.common.ParentCardLookupHandler;
import com.telsaria.thesis.web.ui.common.TemplateCardSecurityFrame;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;
import com.telsaria.thesis.web.ui.common.cardroles.TsTaskCardRolesFrame;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelect;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelectMode;
import com.telsaria.thesis.web.ui.scheduletask.ScheduleTaskPatternValidator;
import com.telsaria.thesis.web.ui.tools.AttachmentActionsTools;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.vaadin.shared.ui.ContentMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * Components and datasources are injected by id from the screen layout. Protected hooks such as
 * createAccessData, getMainContainer and getCopiedCodes can be overridden by subclasses.
 */
public class TaskPatternEditor extends AbstractEditor<TaskPattern> {

    /**
     * CARD_PROJECTS_TAB is also the message key for that tab's caption, as the project counter
     * listener in init shows.
     */
    protected static final String CARD_PROJECTS_TAB = "cardProjectsTab";
    protected static final String ATTACHMENTS_TAB = "attachmentsTab";
    protected static final String SECURITY_TAB = "securityTab";
    protected static final String TEMPLATE_SECURITY_TAB = "templateSecurityTab";

    @Inject
    protected TextField<Integer> duration;
    @Inject
    protected ClientConfiguration configuration;

    @Inject
    protected TsTaskCardRolesFrame cardRolesFrame;

    @Inject
    protected Datasource<Card> cardDs;

    @Inject
    protected ThesisCardAttachmentsFrame taskAttachmentsFrame;
    @Inject
    protected HierarchicalDatasourceImpl<CardAttachment, UUID> attachmentsDs;

    @Inject
    protected CollectionPropertyDatasourceImpl<CardRole, UUID> cardRolesDs;

    @Inject
    protected CollectionDatasource<Project, UUID> cardProjectsDs;

    @Inject
    protected Label reassignEnabledLabel;
    @Inject
    protected Label refuseEnabledLabel;
    @Inject
    protected Label confirmRequiredLabel;
    @Inject
    protected Label globalLabel;

    @Inject
    protected CheckBox reassignEnabled;
    @Inject
    protected CheckBox refuseEnabled;
    @Inject
    protected CheckBox confirmRequired;

    @Inject
    protected TabSheet tabsheet;

    @Inject
    protected LookupField timeUnit;

    @Inject
    protected CheckBox global;

    @Inject
    protected CheckBox parentCardAccess;

    @Inject
    protected Label parentCardAccessLabel;

    @Inject
    protected TaskmanService taskmanService;

    @Inject
    protected UserSession userSession;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected PickerField parentCard;

    @Named("cardRolesFrame.removeRole")
    protected Button removeRole;

    @Named("windowActions.windowCommit")
    protected Button windowCommit;

    @Named("taskAttachmentsFrame.attachmentsTable")
    public Table attachmentsTable;

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected SecurityTools securityTools;

    @Inject
    protected RuntimePropertiesService runtimePropertiesService;

    @Inject
    protected RuntimePropsDatasource runtimePropsDs;

    @Inject
    protected CardSecurityService cardSecurityService;

    @Inject
    protected AttachmentActionsTools attachmentActionsTools;

    /**
     * Same object as getItem(), cached in setItem; null until then.
     */
    protected TaskPattern taskPattern;

    /**
     * A new instance is created in setItem for each item. It decides editability and is read by
     * adjustForTaskType and the lazy tab listener, so neither may run before setItem.
     */
    protected TaskPatternAccessData<TaskPattern> accessData;

    /**
     * Read once in init. Its task pattern marks the single item that preCommit checks with
     * validateForServiceDeskController instead of the role frame.
     */
    protected ServiceDeskControllerConfig serviceDeskControllerConfig;

    @Inject
    protected CardTabSheetHelper cardTabSheetHelper;

    @Inject
    protected RuntimePropertiesFrame runtimePropertiesFrame;

    /* права, скопированные из исходной карточки. Добавляются во вкладку безопасности при её открытии
    * и сохраняются вместе с карточкой.*/
    protected List<CardAcl> externalCardAcl = new ArrayList<>();

    /**
     * Found by id on the first selection of their tab in initSecurityTab and kept. While both are
     * null, copied ACLs stay in externalCardAcl.
     */
    protected CardSecurityFrame securityFrame;
    protected TemplateCardSecurityFrame templateSecurityFrame;
    /**
     * Created at the end of setItem. The tab listeners move its drop zone to the selected tab, but
     * only while it is visible.
     */
    protected FileMultiUploadField multiUploadField;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initParentCardField();

        serviceDeskControllerConfig = configuration.getConfigCached(ServiceDeskControllerConfig.class);

        // The role frame is optional in the layout. Without it, proc and category changes get no
        // listener, and adjustForTaskType runs only from setItem.
        if (cardRolesFrame != null) {
            cardRolesFrame.init();

            // Notify role frame about proc change
            cardDs.addItemPropertyChangeListener(e -> {
                String property = e.getProperty();
                Object value = e.getValue();

                // A new proc reloads the frame's roles and default actors for that process. A null
                // proc is ignored, so the current roles stay.
                if (property.equals("proc")) {
                    if (value != null) {
                        cardRolesFrame.procChanged((Proc) value);
                        cardRolesFrame.initDefaultActors((Proc) value);
                    }
                } else if (property.equals("category")) {
                    // A different category can bring a different task type, so field and tab
                    // visibility are recomputed.
                    adjustForTaskType(getItem());
                }
            });
        }
        initLazyTabs();

        // Keeps the projects tab caption in step with the list. With 3 projects it reads the
        // cardProjectsTab message followed by " (3)"; with none, just the message.
        cardProjectsDs.addCollectionChangeListener(
                e -> {
                    for (TabSheet.Tab tab : tabsheet.getTabs()) {
                        if (CARD_PROJECTS_TAB.equals(tab.getName())) {
                            if (cardProjectsDs.size() > 0) {
                                tab.setCaption(getMessage(CARD_PROJECTS_TAB) + " (" + cardProjectsDs.size() + ")");
                            } else {
                                tab.setCaption(getMessage(CARD_PROJECTS_TAB));
                            }
                        }
                    }
                }
        );

        initDefaultFields();
        initRuntimePropertiesFrame();
        // The label is switched to HTML content mode through its underlying Vaadin component, so
        // markup in its value is rendered rather than shown as text.
        if (getComponent("confirmRequiredLabel") != null){
            com.vaadin.ui.Label vLabel = (com.vaadin.ui.Label)
                    WebComponentsHelper.unwrap(getComponent("confirmRequiredLabel"));
            vLabel.setContentMode(ContentMode.HTML);
        }
        initDurationField();

        // Set here in init, before setItem calls postInit on the frame.
        taskAttachmentsFrame.setCardDs(cardDs);

        addAttachmentTabChangeListener();
        if (attachmentsDs != null) {
            addCounterOnTab(attachmentsDs, ATTACHMENTS_TAB);
        }

        initCommitListener();
    }

    @Override
    protected void initNewItem(TaskPattern item) {
        super.initNewItem(item);
    }

    protected void initCommitListener() {
        cardDs.getDsContext().addListener(
                new DsContext.CommitListener() {
                    @Override
                    public void beforeCommit(CommitContext context) {
                        // Entities added to this collection are committed together with the
                        // pattern.
                        Collection<Entity> commitInstances = context.getCommitInstances();

                        TaskPattern card = (TaskPattern) cardDs.getItem();
                        if (!externalCardAcl.isEmpty()) {
                            for (CardAcl cr : externalCardAcl) {
                                // Each copied ACL still points at the source card or template, so
                                // it is repointed to the edited item. Its kind is kept: a card ACL
                                // stays a card ACL and a template ACL stays a template ACL.
                                if (cr.getCard() != null) {
                                    cr.setCard(card);
                                } else if (cr.getTemplate() != null) {
                                    cr.setTemplate(card);
                                }
                            }
                            commitInstances.addAll(externalCardAcl);
                        }
                    }

                    @Override
                    public void afterCommit(CommitContext context, Set<Entity> result) {
                        // Clearing after the commit stops a later commit from this screen adding
                        // the same ACLs again.
                        externalCardAcl.clear();
                    }
                }
        );
    }

    protected void addCounterOnTab(CollectionDatasource<? extends Entity, UUID> ds, String tabName) {
        // The helper keeps the tab caption counted. If the tab is currently hidden, the callback
        // also updates its stored caption and rebuilds the additional-info button actions, so the
        // count shows there too.
        cardTabSheetHelper.addCounterOnTab(ds, tabsheet, tabName, (tab, caption) -> {
            Map<String, String> hideTabs = cardTabSheetHelper.getHiddenTabs();
            if (hideTabs != null && hideTabs.containsKey(tab)) {
                hideTabs.put(tab, caption);
                cardTabSheetHelper.refreshAdditionalInfoButtonActions(hideTabs);
            }
        });
    }

    protected void addAttachmentTabChangeListener() {
        // Both are checked for null; if either is missing, no attachment tab handler is attached.
        if (cardTabSheetHelper != null && taskAttachmentsFrame != null) {
            cardTabSheetHelper.addTabChangeListener(tabsheet, ATTACHMENTS_TAB,
                    cardTabSheetHelper.createAttachmentTabChangeHandler(taskAttachmentsFrame));
        }
    }

    protected void initAttachments(Card item) {
        // Without an attachments datasource, nothing is synced.
        if (attachmentsDs != null) {
            // sync attachments
            List<CardAttachment> cas = new LinkedList<>();
            if (item.getAttachments() != null && !item.getAttachments().isEmpty()) {
                for (CardAttachment ca : item.getAttachments()) {
                    // Only attachments that are still unsaved and not yet in the datasource are
                    // added, so a repeated call does not duplicate them. They are gathered first
                    // and added in a second loop.
                    if (PersistenceHelper.isNew(ca) && !attachmentsDs.containsItem(ca.getId())) {
                        cas.add(ca);
                    }
                }
            }
            for (CardAttachment ca : cas) {
                attachmentsDs.addItem(ca);
            }
        }
    }

    protected TaskPatternAccessData<TaskPattern> createAccessData() {
        // Fetched as a prototype bean with the screen parameters, so each call returns a fresh
        // instance. setItem also puts it into the params under "accessData".
        return (TaskPatternAccessData) AppBeans.getPrototype("thesis_TaskPatternAccessData", getContext().getParams());
    }

    protected void initDurationField() {
        duration.addValueChangeListener(
                new DurationValueChangeListener()
        );
    }

    /**
     * Инициализируем вкладки, данные для которых выбираем из базы при изменении вкладки.
     * Они лениво подгружаются.
     */
    protected void initLazyTabs() {
        // Security and project data are prepared only when their tab is selected. Most selections
        // also move the upload drop zone to the tab's content, which is cast to BoxLayout.
        tabsheet.addSelectedTabChangeListener(e -> {

            TabSheet.Tab newTab = e.getSelectedTab();

            switch (newTab.getName()) {
                case TEMPLATE_SECURITY_TAB:
                    initSecurityTab("templateSecurityFrame", templateSecurityFrame);
                    break;
                case SECURITY_TAB:
                    initSecurityTab("securityFrame", securityFrame);
                    break;
                // There is no break, so after setting editability this case continues into
                // default, and the drop zone moves to the projects tab too.
                case CARD_PROJECTS_TAB:
                    CardProjectsFrame cardProjectsFrame = (CardProjectsFrame) ThesisWindowsHelper.getFrameById(this, "cardProjectsFrame");
                    if(cardProjectsFrame != null){
                        cardProjectsFrame.setEditable(accessData.getGlobalEditable());
                    }
                // The two security tabs do not reach here; initSecurityTab places their drop zone
                // on the frame's first child instead.
                default:
                    if (multiUploadField.isVisible()) {
                        multiUploadField.setDropZone(new UploadField.DropZone((BoxLayout) tabsheet.getTabComponent(newTab.getName())));
                    }
                    break;


            }
        });
    }

    protected void initSecurityTab(String frameId, CardSecurityFrame frame) {
        // The frame passed in is the cached field. On first use it is looked up by id and stored
        // in the field that matches frameId, so later selections skip the lookup.
        if (frame == null) {
            frame = (CardSecurityFrame) ThesisWindowsHelper.getFrameById(this, frameId);
            if ("templateSecurityFrame".equals(frameId)) {
                templateSecurityFrame = (TemplateCardSecurityFrame) frame;
            } else {
                securityFrame = frame;
            }
        }
        if (frame != null) {
            // On every selection the frame gets its editability from accessData and is refreshed,
            // and only then are pending copied ACLs added to it.
            frame.setEditable(accessData.getSecurityFrameEditable());
            frame.refresh();
            addItemsToSecurityFrame();
            if (multiUploadField.isVisible() && frame.getComponent(0) != null) {
                multiUploadField.setDropZone(new UploadField.DropZone((BoxLayout) frame.getComponent(0)));
            }
        }
    }

    @Override
    public void setItem(Entity item) {
        // Defaults are set on new items before accessData is created, so the access rules see
        // them.
        super.setItem(item);
        initParentCardAccessField();
        taskPattern = getItem();

        if (cardRolesFrame != null) {
            cardRolesFrame.setCard((Card) getItem());
        }

        // Defaults for unsaved items only. The proc comes from TaskmanService and the creator is
        // the session user. The substituted creator is the current or substituted user, reloaded
        // with the tsUser.minimal view.
        if (PersistenceHelper.isNew(taskPattern)) {
            Proc proc = taskmanService.getDefaultProc();
            taskPattern.setProc(proc);
            taskPattern.setCreator(userSession.getUser());

            taskPattern.setSubstitutedCreator(
                    getDsContext()
                            .getDataSupplier().reload(
                                    userSession.getCurrentOrSubstitutedUser(), "tsUser.minimal")
            );

            Date currentDate = timeSource.currentTimestamp();
            taskPattern.setCreateDate(currentDate);
            // Both dates come from one reading. createDate keeps full precision, while
            // createDateTime is cut to the minute, so 10:42:37.512 becomes 10:42:00.000.
            taskPattern.setCreateDateTime(DateUtils.truncate(currentDate, Calendar.MINUTE));

            // Marks the roles as modified, so a new pattern's roles are committed even if the user
            // never touches them.
            cardRolesDs.setModified(true);
        }

        accessData = createAccessData();
        accessData.setItem(taskPattern);
        boolean editable = accessData.getGlobalEditable();

        // The main container is the "split" component; its editability follows the global flag
        // from accessData.
        accessData.applyAccessDataForContainerEditable(getMainContainer(), editable);

        if (cardRolesFrame != null) {
            boolean cardRolesEditable = accessData.isCardRolesEditable();
            cardRolesFrame.setEditable(cardRolesEditable);
            if (taskPattern.getProc() != null) {
                cardRolesFrame.procChanged(taskPattern.getProc());
            }

            // Role removal and the commit button are shown only when roles are editable. Without a
            // role frame, both are left as they are.
            removeRole.setVisible(cardRolesEditable);
            windowCommit.setVisible(cardRolesEditable);
        }

        // Don't allow adding new categories on Card Edit screen
        RuntimePropertiesFrame runtimePropertiesFrame = (RuntimePropertiesFrame)
                ThesisWindowsHelper.getFrameById(this, "runtimePropertiesFrame");
        if (runtimePropertiesFrame != null) {
            runtimePropertiesFrame.setCategoryFieldVisible(false);
        }

        // передаю параметры для соответствующей настройки внутренних фреймов карточки
        getContext().getParams().put("accessData", accessData);

        // postInit runs before the attachment sync and before setEditable. The upload field
        // created below takes the frame's creator and datasource.
        taskAttachmentsFrame.postInit();
        taskAttachmentsFrame.setOnlineEditingControlsVisible(true);
        initAttachments((Card) getItem());
        taskAttachmentsFrame.setEditable(accessData.isCardAttachmentsEditable());
        // Visibility rules run first, then the checkbox-to-label swap, which reads the editability
        // those rules set.
        adjustForTaskType(taskPattern);
        setDisplayCheckBoxes();

        // A copied item takes the source's dynamic attribute values, then its permits. The cast
        // requires the source to be an AbstractTask.
        if (taskPattern.getCopyFrom() != null) {
            fillCategoryAttrsFromPattern((AbstractTask) taskPattern.getCopyFrom());

            ((RuntimePropsDatasourceImpl) runtimePropsDs).valid();

            // If no security frame has been opened yet, addItemsToSecurityFrame does nothing. The
            // ACLs then wait for a security tab or for the commit listener.
            externalCardAcl = copyPermits(taskPattern);
            if (!externalCardAcl.isEmpty()) {
                addItemsToSecurityFrame();
            }

        }

        // The drop zone starts on mainTab. The field is added to the window and is visible only
        // when attachments are editable.
        multiUploadField = attachmentActionsTools.createMultiUploadField(taskAttachmentsFrame.getAttachmentCreator(), taskAttachmentsFrame.getAttachmentsDs(), this,
                new UploadField.DropZone((BoxLayout) tabsheet.getTabComponent("mainTab")));
        add(multiUploadField);
        multiUploadField.setVisible(taskAttachmentsFrame.isEditable());
    }

    protected ComponentContainer getMainContainer() {
        return (ComponentContainer) getComponent("split");
    }

    protected void addItemsToSecurityFrame() {
        // Does nothing until at least one security frame has been found; each security tab
        // selection calls it again.
        if (securityFrame != null || templateSecurityFrame != null) {
            addExternalCardAclToSecurityFrame();
        }
    }

    protected void addExternalCardAclToSecurityFrame() {
        if (externalCardAcl.isEmpty()) {
            return;
        }

        // Each ACL is wrapped in a security item and routed by kind: template ACLs go to the
        // template frame, card ACLs to the card frame. Routed ACLs leave the pending list so the
        // commit listener does not add them a second time. Those whose frame is not open yet stay
        // pending.
        List<SecurityItem> newSecurityItems = cardSecurityService.createSecurityItems(externalCardAcl);
        for (SecurityItem securityItem : newSecurityItems) {
            if (templateSecurityFrame != null && securityItem.getCardAcl().getTemplate() != null) {
                templateSecurityFrame.getSecurityDs().addItem(securityItem);
                externalCardAcl.remove(securityItem.getCardAcl());
            } else if (securityFrame != null && securityItem.getCardAcl().getCard() != null) {
                securityFrame.getSecurityDs().addItem(securityItem);
                externalCardAcl.remove(securityItem.getCardAcl());
            }
        }
    }

    protected List<CardAcl> copyPermits(TaskPattern toItem) {
        // The copy mode depends on whether target and source are templates. For example, a
        // template copied from a plain card, or from a source that is not Templatable, gives
        // CARD_TO_TEMPLATE. A card copied from a template gives TEMPLATE_TO_CARD.
        boolean isItemTemplate = toItem.isTemplateInstance();
        boolean isCopyFromCardTemplate = toItem.getCopyFrom() instanceof Templatable
                && ((Templatable) toItem.getCopyFrom()).isTemplateInstance();

        final CardSecurityService.CopyPermitsMode permitsConfig;

        if (isItemTemplate) {
            if (isCopyFromCardTemplate) {
                permitsConfig = CardSecurityService.CopyPermitsMode.TEMPLATE_TO_TEMPLATE;
            } else {
                permitsConfig = CardSecurityService.CopyPermitsMode.CARD_TO_TEMPLATE;
            }
        } else {
            if (isCopyFromCardTemplate) {
                permitsConfig = CardSecurityService.CopyPermitsMode.TEMPLATE_TO_CARD;
            } else {
                permitsConfig = CardSecurityService.CopyPermitsMode.CARD_TO_CARD;
            }
        }

        // Only the codes from getCopiedCodes are copied. The returned ACLs are not saved here;
        // setItem keeps them as externalCardAcl.
        return cardSecurityService.copyPermits(taskPattern.getCopyFrom(), toItem, getCopiedCodes(), permitsConfig, false);
    }

    protected List<Integer> getCopiedCodes() {
        // A single code; subclasses can override this to copy a different set.
        return Collections.singletonList(4);
    }

    protected void adjustForTaskType(TaskPattern taskPattern) {
        // Field infos are refreshed for the item's task type first, then each top-level component
        // is visited against them.
        accessData.refreshFieldInfos(taskPattern);

        for (Component c: getComponents()) {
            accessData.visitComponent(c, getComponents());
        }

        // т.к. вкладки не находятся в группе заголовков поля мы вынуждены вычислять видимость явно
        if (taskPattern.getTaskType() != null) {
            // Only the two tab entries are read. If the task type lists neither, both tabs keep
            // their current visibility; without a task type, both are shown.
            for (FieldInfo fieldInfo : taskPattern.getTaskType().getFields()) {
                if ("propertyAttachmentsTab".equals(fieldInfo.getName())) {
                    tabsheet.getTab(ATTACHMENTS_TAB).setVisible(fieldInfo.getVisible());
                    continue;
                }

                if ("propertyCardProjectsTab".equals(fieldInfo.getName())) {
                    tabsheet.getTab(CARD_PROJECTS_TAB).setVisible(fieldInfo.getVisible());
                    continue;
                }

            }
        } else {
            tabsheet.getTab(ATTACHMENTS_TAB).setVisible(true);
            tabsheet.getTab(CARD_PROJECTS_TAB).setVisible(true);
        }
    }

    protected void initDefaultFields() {
        // Hides the empty option, so the list offers no way to pick "no time unit".
        timeUnit.setNullOptionVisible(false);
    }

    protected void initParentCardAccessField() {
        // Boolean.valueOf gives true only for "true", ignoring case. A missing property gives null
        // and so false, which hides the checkbox and its label; when true, nothing is changed
        // here.
        String value = AppContext.getProperty("thesis.parentCardVisible");
        boolean visible = Boolean.valueOf(value);
       if (!visible) {
           parentCardAccess.setVisible(false);
           parentCardAccessLabel.setVisible(false);
       }
    }

    protected void initRuntimePropertiesFrame(){
        if(runtimePropertiesFrame != null){
            // Turns off required-field control in the dynamic attributes frame.
            runtimePropertiesFrame.setRequiredControlEnabled(false);
        }
    }

    @Override
    public void commitAndClose() {
        // Before saving, loads the schedule action that starts tasks from this pattern, if there
        // is one. The second setView replaces _minimal with a view holding scriptEnabled, so that
        // property is loaded for the validator.
        LoadContext<StartTaskScheduleAction> context = new LoadContext<>(StartTaskScheduleAction.class).setView("_minimal");
        context.setQueryString("select act from tm$StartTaskScheduleAction act where act.taskPattern.id = :taskId")
                .setParameter("taskId", getItem());
        context.setView(new View(StartTaskScheduleAction.class)
                .addProperty("scriptEnabled"));

        StartTaskScheduleAction scheduleAction = getDsContext().getDataSupplier().load(context);
        if (scheduleAction != null) {
            // Any error code blocks the save: a tray notice is shown and the screen stays open.
            // With no schedule action, the check is skipped.
            List<ScheduleTaskPatternValidator.ErrorCode> errors = ScheduleTaskPatternValidator.validate(scheduleAction,
                    getItem());
            if (!errors.isEmpty()) {
                showNotification(getMessage("scheduleTemplateFieldsMissed"), Frame.NotificationType.TRAY);
                return;
            }

        }
        super.commitAndClose();
    }

    protected void setDisplayCheckBoxes(){
       // Runs only when at least one of the five checkboxes is read-only. A visible, read-only
       // checkbox whose value is true is replaced by a notice label. A read-only one whose value
       // is false or null is hidden with its label.
       if (checkBoxesIsDisabled(reassignEnabled, refuseEnabled, confirmRequired, global, parentCardAccess)) {
           // counter picks the next free slot in displayLabel's array, in the order global,
           // confirmRequired, reassignEnabled, refuseEnabled, parentCardAccess. For example, if
           // only reassignEnabled needs a notice, its text appears on globalLabel, slot 0.
           int counter = 0;
           if (global != null) {
               if (isDisplayLabelNeeded(global, taskPattern.getGlobal())) {
                   global.setVisible(false);
                   globalLabel.setVisible(false);
                   displayLabel(getMessage("global"), counter);

                   counter++;
               } else if (!global.isEditable()) {
                   global.setVisible(false);
                   globalLabel.setVisible(false);
               }
           }
           if (isDisplayLabelNeeded(confirmRequired, taskPattern.getConfirmRequired())) {
               confirmRequired.setVisible(false);
               confirmRequiredLabel.setVisible(false);
               displayLabel(getMessage("TaskPattern.confirmRequired"), counter);

               counter++;
           } else if (!confirmRequired.isEditable()){
               confirmRequired.setVisible(false);
               confirmRequiredLabel.setVisible(false);
           }
           if (isDisplayLabelNeeded(reassignEnabled, taskPattern.getReassignEnabled())) {
               reassignEnabled.setVisible(false);
               reassignEnabledLabel.setVisible(false);
               displayLabel(getMessage("Task.reassignEnabled"), counter);

               counter++;
           } else if (!reassignEnabled.isEditable()) {
               reassignEnabled.setVisible(false);
               reassignEnabledLabel.setVisible(false);
           }
           if (isDisplayLabelNeeded(refuseEnabled, taskPattern.getRefuseEnabled())) {
               refuseEnabled.setVisible(false);
               refuseEnabledLabel.setVisible(false);
               displayLabel(getMessage("Task.refuseEnabled"), counter);

               counter++;
           } else if(!refuseEnabled.isEditable()){
               refuseEnabled.setVisible(false);
               refuseEnabledLabel.setVisible(false);
           }
           // In the else branch, parentCardAccess and its label are hidden whatever their
           // editability, so inside this block it appears only as a notice.
           if (isDisplayLabelNeeded(parentCardAccess, taskPattern.getParentCardAccess())) {
               parentCardAccess.setVisible(false);
               parentCardAccessLabel.setVisible(false);
               displayLabel(getMessage("Task.parentCardAccess"), counter);
           } else {
               parentCardAccess.setVisible(false);
               parentCardAccessLabel.setVisible(false);
           }
       }
    }

    protected boolean isDisplayLabelNeeded(CheckBox checkBox, Boolean value){
        // True only for a visible, read-only checkbox whose value is true; null counts as false.
        return checkBox.isVisible() && !checkBox.isEditable() && BooleanUtils.isTrue(value);
    }

    protected void displayLabel(String value, int counter) {
        // Slots are filled from the start of the array, not by which checkbox the text belongs to.
        // counter stays between 0 and 4, since at most five notices are shown.
        Label[] labelList = {globalLabel, confirmRequiredLabel, reassignEnabledLabel, refuseEnabledLabel, parentCardAccessLabel};
        Label label = labelList[counter];
        com.vaadin.ui.Label vLabel = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(label);
        vLabel.setContentMode(ContentMode.HTML);
        label.setStyleName("thesis-notice");
        label.setValue(value);
        label.setVisible(true);
    }

    protected boolean checkBoxesIsDisabled(CheckBox... checkBoxes) {
        // Returns true at the first read-only checkbox, and false only when every one is editable.
        for (CheckBox checkBox : checkBoxes) {
            if (!checkBox.isEditable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean preCommit() {
        // The service desk controller's pattern is checked only by its own role rule; role frame
        // validation and super.preCommit are skipped for it.
        if (getItem().equals(serviceDeskControllerConfig.getTaskPattern())) {
            return validateForServiceDeskController();
        }

        // Roles should be valid
        try {
            // A ValidationException from the role frame cancels the commit and shows its message.
            cardRolesFrame.validate();
        } catch (ValidationException e) {
            showNotification(getMessage("dialogs.Attention"), e.getMessage(), Frame.NotificationType.TRAY);
            return false;
        }

        return super.preCommit();
    }

    protected boolean validateForServiceDeskController() {
        boolean initiatorPresent = false;
        boolean executorPresent = false;

        // The check needs a role coded 10-Initiator whose user is active in task_initiator, and a
        // role coded 20-Executor whose user is active in task_executor. A role without a user
        // counts for neither.
        List<CardRole> roles = getItem().getRoles();
        for (CardRole role : roles) {
            if("10-Initiator".equals(role.getProcRole().getCode())
                    && role.getUser() != null
                    && securityTools.isUserInRoleAndActive(role.getUser(), "task_initiator")) {
                initiatorPresent = true;
            }
            if("20-Executor".equals(role.getProcRole().getCode())
                    && role.getUser() != null
                    && securityTools.isUserInRoleAndActive(role.getUser(), "task_executor")) {
                executorPresent = true;
            }
        }

        if (initiatorPresent && executorPresent) {
            return true;
        }

        showNotification(getMessage("serviceDeskController.validateRoles"), Frame.NotificationType.WARNING_HTML);
        return false;
    }

    protected void initParentCardField() {
        // Looked up by id rather than using the injected field. If the layout has no parentCard,
        // no actions are added.
        PickerField parentCard = (PickerField) getComponent("parentCard");
        if (parentCard == null)
            return;
        parentCard.addAction(new SelectParentCardAction(this,parentCard));
        // The lookup button first opens a document-type dialog, limited by the parent card
        // relation rules for tm$Task and using the item's own entity name as fallback. The chosen
        // entity name goes to openCardLookup.
        parentCard.addAction(
                new PickerField.StandardAction(PickerField.LookupAction.NAME, parentCard) {
                    @Override
                    public void actionPerform(Component component) {
                        String fallBackMC = TaskPatternEditor.this.getItem().getMetaClass().getName();
                        DocTypeSelect.runDialog(DocTypeSelectMode.SELECT,
                                ParentCardRelationsConstraints.getInstance().getParentCardExcludedRelations("tm$Task"),
                                ParentCardRelationsConstraints.getInstance().getParentCardIncludedRelations("tm$Task"),
                                fallBackMC,
                                TaskPatternEditor.this::openCardLookup
                        );
                    }

                    @Override
                    public String getCaption() {
                        // An empty caption leaves the button showing only its icon.
                        return "";
                    }

                    @Override
                    public String getIcon() {
                        return "components/pickerfield/images/lookup-btn.png";
                    }
                });

        // The existing "open" action is replaced by a standard open action.
        parentCard.removeAction(parentCard.getAction("open"));
        parentCard.addOpenAction();
    }

    protected void openCardLookup(String entityName) {
        // A null entity name ends here without opening a screen.
        if (entityName == null) {
            return;
        }

        // Opens the "<entity>.browse" screen in the current tab, so tm$Task gives tm$Task.browse.
        // The edited item is passed under "exclItem".
        openLookup(
                entityName + ".browse",
                getParentCardLookupHandler(),
                WindowManager.OpenType.THIS_TAB,
                getParentCardLookupParams()
        );
    }

    protected ParentCardLookupHandler getParentCardLookupHandler() {
        // The handler gets the edited item, this screen, and a confirmation title and text from
        // the copy-resolution messages.
        String dialogHeader = getMessage("dialogs.copyResolutionCaption");
        String dialogMsg = getMessage("dialogs.copyResolutionText");
        return new ParentCardLookupHandler(getItem(),
                this, dialogHeader, dialogMsg);
    }

    protected Map<String, Object> getParentCardLookupParams() {
        return Collections.<String, Object>singletonMap("exclItem", getItem());
    }

    protected void fillCategoryAttrsFromPattern(TsCard abstractTask) {
        // The source is re-fetched with its dynamic attributes. If it has none, the list is empty
        // and nothing is copied.
        abstractTask = (TsCard) runtimePropertiesService.fetchDynamicAttributes(abstractTask);

        List<CategoryAttributeValue> categoryAttributesValues = abstractTask.getDynamicAttributes() != null ?
                Lists.newArrayList(abstractTask.getDynamicAttributes().values()) : Collections.emptyList();
        // The datasource is refreshed first, so values are written into its current item.
        runtimePropsDs.refresh();
        DynamicAttributesEntity rDsItem = (DynamicAttributesEntity) runtimePropsDs.getItem();

        for (CategoryAttributeValue attrValue : categoryAttributesValues) {
            CategoryAttribute categoryAttribute = attrValue.getCategoryAttribute();
            // Each value is keyed by the attribute code, encoded the way dynamic attribute
            // properties are named on the item.
            String attributeCode = DynamicAttributesUtils.encodeAttributeCode(categoryAttribute.getCode());
            rDsItem.setValue(attributeCode, attrValue.getValue());
        }
    }

}
