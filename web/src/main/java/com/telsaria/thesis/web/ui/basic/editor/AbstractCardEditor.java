/*
 * Provides a base editor screen for card entities that ties the card datasource to its roles,
 * processes, attachments, comments, links and security frames. init finds the optional frames by
 * id and installs listeners for tab changes, commits and parent-card edits; setItem runs once the
 * card is known and fills the frames, the header, the signature box and the access restrictions.
 * Security ACLs that come from screen parameters, from a source card or from a template wait in
 * externalCardAcl and externalSecurityItems until a security tab is opened or a commit adds them
 * to the commit context. One commit listener records the committed set, and postInit later uses it
 * to refresh roles, folders and access data.
 */
package com.telsaria.thesis.web.ui.basic.editor;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.CategoryAttributeValue;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.ReferenceToEntitySupport;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.GuiDevelopmentException;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.FileMultiUploadField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.HtmlBoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.ScrollBoxLayout;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.UploadField;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.DynamicAttributesEntity;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.cuba.gui.data.RuntimePropsDatasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.cuba.gui.data.impl.RuntimePropsDatasourceImpl;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.BackgroundWorker;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebFragment;
import com.telsaria.thesis.core.app.CardSecurityService;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.app.FormatTools;
import com.telsaria.thesis.core.app.RuntimePropertiesService;
import com.telsaria.thesis.core.app.SecurityTools;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.app.copy.CardCopyService;
import com.telsaria.thesis.core.entity.AbstractTask;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.Project;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.core.entity.SignatureEntity;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.Templatable;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.gui.app.core.lookup.SimpleLookup;
import com.telsaria.thesis.gui.components.ReopenableWindow;
import com.telsaria.thesis.gui.components.ThesisTabSheet;
import com.telsaria.thesis.gui.processaction.DefaultCardAccessData;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.app.UnsecuredReadDataSupplier;
import com.telsaria.thesis.web.ui.basic.editor.showprocess.ShowProcessAction;
import com.telsaria.thesis.web.ui.basic.editor.showprocess.ShowProcessFromDsAction;
import com.telsaria.thesis.web.ui.common.ActionsFrame;
import com.telsaria.thesis.web.ui.common.CardProjectsFrame;
import com.telsaria.thesis.web.ui.common.CardSecurityFrame;
import com.telsaria.thesis.web.ui.common.CardTabSheetHelper;
import com.telsaria.thesis.web.ui.common.CardTreeFrame;
import com.telsaria.thesis.web.ui.common.ParentCardLookupHandler;
import com.telsaria.thesis.web.ui.common.ResolutionsFrame;
import com.telsaria.thesis.web.ui.common.StartProcessButtonsFrame;
import com.telsaria.thesis.web.ui.common.TemplateCardSecurityFrame;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;
import com.telsaria.thesis.web.ui.common.cardcomment.CardCommentFrame;
import com.telsaria.thesis.web.ui.common.cardproc.CardProcFrame;
import com.telsaria.thesis.web.ui.common.links.CardLinksFrame;
import com.telsaria.thesis.web.ui.entitylogframe.EntityLogFrame;
import com.telsaria.thesis.web.ui.tools.AttachmentActionsTools;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.thesis.web.ui.tools.ImportantCardTools;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardComment;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRelation;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.gui.app.base.CardRolesFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Generic over the edited card type. Reopening is delegated to the tab sheet helper, so this
 * editor does not build a new window itself.
 */
public class AbstractCardEditor<T extends TsCard> extends AbstractEditor<T> implements ReopenableWindow{

    /**
     * Message key of the notification shown when a parent card is chosen while the parent-card
     * access checkbox is ticked.
     */
    protected static final String ADD_CARD_ROLE_IN_PARENT_CARD = "addCardRoleInParentCard";

    @Inject
    protected BackgroundWorker backgroundWorker;
    @Inject
    protected Datasource<T> cardDs;
    @Inject
    protected CollectionDatasource<CardRole, UUID> cardRolesDs;
    @Inject
    protected CollectionDatasource<CardProc, UUID> cardProcDs;
    @Inject
    protected CollectionDatasource<CardRelation, UUID> cardRelationsDs;
    /**
     * Not injected: findStandardComponents looks it up by name in the datasource context, so it
     * stays null when the screen declares no such datasource. fillHiddenTabs treats null the same
     * as an empty list.
     */
    protected CollectionDatasource<Project, UUID> cardProjectsDs;
    /**
     * Resolved by the qualified name of the datasource inside the comment frame. It may be null,
     * and initCommentTabCounter then adds no counter.
     */
    @Named("cardCommentFrame.commentDs")
    protected HierarchicalDatasource<CardComment, UUID> commentDs;

    @Inject
    protected HierarchicalDatasource<CardAttachment, UUID> attachmentsDs;

    @Inject
    protected Metadata metadata;
    @Inject
    protected CardService cardService;
    @Inject
    protected MessageTools messageTools;
    @Inject
    protected ClientConfiguration configuration;
    @Inject
    protected DataService dataService;
    @Inject
    protected UserSession userSession;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected WfService wfService;
    @Inject
    protected SecurityTools securityTools;
    @Inject
    protected ComponentsFactory componentsFactory;

    /**
     * Created in code by addHtmlBox during init rather than injected, so createImportantAction,
     * which runs from setItem, depends on init having run first.
     */
    protected Button importantButton;

    /**
     * May be null, in this case create sub card button will not be initialized.
     */
    @Inject
    protected PopupButton createSubCardButton;

    @Inject
    protected TabSheet tabsheet;

    @Inject
    protected BoxLayout attachmentBox;

    @Inject
    protected GridLayout attachmentInfo;

    @Inject
    protected ActionsFrame actionsFrame;

    @Inject
    protected BoxLayout infoVBox;


    @Inject
    protected ScrollBoxLayout infoScrollBox;

    @Inject
    protected ResolutionsFrame resolutionsFrame;

    @Inject
    protected RuntimePropertiesService runtimePropertiesService;

    @Inject
    protected RuntimePropsDatasource runtimePropsDs;


    @Inject
    protected FormatTools formatTools;

    @Inject
    protected ImportantCardTools importantCardTools;
    @Inject
    protected CardAttachmentTools cardAttachmentTools;
    @Inject
    protected AttachmentActionsTools attachmentActionsTools;
    @Inject
    protected CardSecurityService cardSecurityService;
    @Inject
    protected SignatureService signatureService;
    @Inject
    protected CardCopyService cardCopyService;
    @Inject
    protected CardCommentFrame cardCommentFrame;
    @Inject
    protected CardTabSheetHelper cardTabSheetHelper;

    @Inject
    protected CheckBox parentCardAccess;
    @Inject
    protected Label parentCardAccessLabel;

    @Inject
    protected ReferenceToEntitySupport referenceToEntitySupport;

    @Inject
    protected DataManager dataManager;

    /**
     * Card whose permits are copied into a new item. It comes from the "initialTemplate"
     * parameter, or else from the item's copyFrom reference in setItem; a non-null value makes
     * initNewItem call copyPermits.
     */
    protected Card copyFromCard;

    /**
     * ACLs waiting to be placed in a security frame or committed.
     * addExternalCardAclToSecurityFrame removes each ACL it places in a frame, and afterCommit
     * clears whatever is left.
     */
    protected List<CardAcl> externalCardAcl = new ArrayList<>();

    /**
     * Security items passed in through the "securityItems" parameter. They go into the card
     * security frame when one is present, otherwise their ACLs are bound to the card and
     * committed.
     */
    protected List<SecurityItem> externalSecurityItems = new ArrayList<>();

    protected StartProcessButtonsFrame startProcessButtonsFrame;

    protected CardTreeFrame cardTreeFrame;
    protected CardProcFrame cardProcFrame;
    protected CardRolesFrame cardRolesFrame;
    protected ThesisCardAttachmentsFrame cardAttachmentsFrame;
    protected CardProjectsFrame cardProjectsFrame;
    protected EntityLogFrame cardLogFrame;
    protected CardSecurityFrame securityFrame;
    protected TemplateCardSecurityFrame templateSecurityFrame;
    protected FileMultiUploadField multiUploadField;

    /**
     * Stays true unless the "useSecurityConstraints" parameter is explicitly false; only then does
     * init check whether constraints hide the existing card.
     */
    protected boolean useSecurityConstraints = true;
    /**
     * True only while the parent picker's open action runs afterCommitOpenedEntity, so the
     * parent-card access notification is not shown for changes made by that editor.
     */
    protected boolean isFromOpenAction = false;
    /**
     * allowByConstraints is false when the constraint check found the card hidden; together with
     * the next flag it decides isReadOnlyBySecurity.
     */
    protected boolean allowByConstraints = true;
    protected boolean readOnlyIfDisallowedByConstraints = false;

    /**
     * Tab name mapped to the caption used in the additional-info menu. Filled once by
     * initHiddenTabs and filtered through getTabsToHide.
     */
    protected Map<String, String> hiddenTabs = new HashMap<>();

    protected DefaultCardAccessData accessData;

    /**
     * Set from the "isTabComment" parameter; when true setItem opens the comment tab.
     */
    protected boolean isTabComment;

    /**
     * Set from the "fromReminder" parameter, which init then removes from the parameter map.
     */
    protected boolean fromReminder;

    /**
     * Set by the afterCommit listener and consumed by postInit, which resets it together with
     * committedEntities. committedEntities holds the result set of the last commit only until
     * then.
     */
    protected boolean inAfterCommitEvent = false;
    protected Set<Entity> committedEntities;
    /**
     * Extra entities added to every commit, except attachments. initCard replaces it with a new
     * empty set, and postInit clears it after a commit.
     */
    protected Set<Entity> toCommit = new HashSet<>();

    /**
     * Builds access data from the screen parameters. setItem calls it on every run, so each new
     * item gets fresh access data.
     */
    protected DefaultCardAccessData createAccessData() {
        return new DefaultCardAccessData(getContext().getParams());
    }

    protected DefaultCardAccessData getAccessData() {
        return accessData;
    }

    /**
     * Returns null when the screen has no "header.stateHolder" container; initState then throws.
     */
    protected ComponentContainer getStateHolder() {
        return ((ComponentContainer) getComponent("header.stateHolder"));
    }

    /**
     * Order matters here: the context commit listener is registered first, findStandardComponents
     * must run before every step that checks a frame field, and addHtmlBox must create
     * importantButton before setItem calls createImportantAction.
     */
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        createDsContextListener();
        // The parameter is cast to Card, so any other non-null type fails here.
        copyFromCard = (Card) params.get("initialTemplate");
        if(params.get("securityItems")!=null)
            externalSecurityItems.addAll((Collection<SecurityItem>)params.get("securityItems"));
        // BooleanUtils.isFalse returns false for null, so a missing parameter keeps constraints
        // on; only an explicit false switches them off.
        useSecurityConstraints = !BooleanUtils.isFalse((Boolean)params.get("useSecurityConstraints"));
        if(!useSecurityConstraints) {
            // The constraint check is made only for an item passed in the screen parameters;
            // without one the flags keep their defaults.
            Entity entity = (Entity) WindowParams.ITEM.get(params);
            if(entity!=null) {
                // When the constraint-aware load finds nothing, the card datasource is switched to
                // an unsecured data supplier so the card can still be shown.
                if(!checkIsCardAllowByConstraints(entity)) {
                    allowByConstraints = false;
                    readOnlyIfDisallowedByConstraints = BooleanUtils.isTrue((Boolean)params.get("readOnlyIfDisallowedByConstraints"));
                    if(cardDs instanceof DatasourceImpl) {
                        ((DatasourceImpl) cardDs).setDataSupplier(new UnsecuredReadDataSupplier());
                    }
                }
            }
        }
        isTabComment = BooleanUtils.isTrue((Boolean)params.get("isTabComment"));
        fromReminder = BooleanUtils.isTrue((Boolean)params.get("fromReminder"));
        // Removing the flag means later readers of the same parameter map no longer see it.
        if (fromReminder)
            params.remove("fromReminder");
        setShowSaveNotification(false);
        findStandardComponents();
        initLazyTabs();
        initParentCardField();
        initCommitListener();
        initParentCardAccess();
        // A counter is placed on the projects tab only when the projects frame was found.
        if(cardProjectsFrame !=null)
            addCounterOnTab(cardProjectsDs, "cardProjectsTab");
        initCommentTabCounter();
        if(attachmentsDs !=null) {
            addCounterOnTab(attachmentsDs,"attachmentsTab");
            // Any change to the attachment collection rebuilds the attachment links in the header.
            attachmentsDs.addCollectionChangeListener(e-> initAttachmentInfo());
        }

        addHtmlBox();
        addAttachmentTabChangeListener();
        if(cardRolesFrame != null)
            cardRolesFrame.init();

        // importantCardTools attaches its own listeners to the card datasource.
        importantCardTools.initCardUserInfoListeners(cardDs);

        addCloseListener();
    }

    /**
     * True only when the caller asked for read-only mode and the constraint check failed. Example:
     * readOnlyIfDisallowedByConstraints true and allowByConstraints false gives true; if either
     * differs the result is false.
     */
    protected boolean isReadOnlyBySecurity() {
        return readOnlyIfDisallowedByConstraints && !allowByConstraints;
    }

    /**
     * A new entity is not yet in the database, so it is always allowed. Otherwise the card is
     * loaded by id with the minimal view through the data service; a null result means the
     * constraints hide it.
     */
    protected boolean checkIsCardAllowByConstraints(Entity entity) {
        if(PersistenceHelper.isNew(entity))
            return true;

        LoadContext<? extends Entity> context = new LoadContext<>(entity.getClass())
                .setView(View.MINIMAL)
                .setId(entity.getId());
        return dataService.load(context) != null;
    }

    protected void initCommentTabCounter()
    {
        if(commentDs != null)
            addCounterOnTab(commentDs,"cardCommentTab");
    }

    /**
     * After a close with the commit action id, the main window's application folders are reloaded.
     * commitAndClose closes with exactly that id.
     */
    protected void addCloseListener() {
        addListener(actionId -> {
            if (Window.COMMIT_ACTION_ID.equals(actionId)) {
                reloadAppFolders();
            }
        });
    }

    /**
     * Adds a select action whose lookup handler and parameters come from this editor's overridable
     * methods, and replaces the standard "open" action with the one from getOpenAction. Does
     * nothing when the screen has no "parentCard" picker.
     */
    protected void initParentCardField() {
        PickerField parentCard = ((PickerField) getComponent("parentCard"));
        if(parentCard == null) return;
        parentCard.addAction(new SelectParentCardAction(this, parentCard) {
            @Override
            protected ParentCardLookupHandler getParentCardLookupHandler() {
                return AbstractCardEditor.this.getParentCardLookupHandler();
            }

            @Override
            protected Map<String, Object> getParentCardLookupParams() {
                return AbstractCardEditor.this.getParentCardLookupParams();
            }
        });

        parentCard.removeAction("open");

        parentCard.addAction(getOpenAction(parentCard));
    }

    /**
     * The access checkbox and its label stay visible only when the "thesis.parentCardVisible"
     * property is exactly "true", the kind or type field info (if any) is visible, and the
     * "parentCard" component exists and is visible. Example: property "true" but the doc kind
     * marks the field invisible gives false. This method only hides, it never shows.
     */
    protected void initParentCardAccessVisible(Card card) {
        String value = AppContext.getProperty("thesis.parentCardVisible");
        boolean visible = BooleanUtils.isTrue("true".equals(value));
        FieldInfo parentCardInfo = null;
        if (card instanceof Doc) {
            if (((Doc) card).getDocKind() != null)
                parentCardInfo = ((Doc) card).getDocKind().getField("parentCard");
        } else if (card instanceof AbstractTask) {
            if (((AbstractTask) card).getTaskType() != null)
                parentCardInfo = ((AbstractTask) card).getTaskType().getField("parentCard");
        }
        if (parentCardInfo != null)
            visible &= parentCardInfo.getVisible();
        Component parentCard = getComponent("parentCard");
        if (parentCard != null)
            visible &= parentCard.isVisible();
        else
            visible = false ;
        if (!visible) {
            if (parentCardAccess != null)
                parentCardAccess.setVisible(false);
            if (parentCardAccessLabel != null)
                parentCardAccessLabel.setVisible(false);
        }
    }

    /**
     * Reacts to every property change of the card but only checks "parentCard". The notification
     * appears when the checkbox is ticked, the new parent is not null and the change does not come
     * from the open action.
     */
    protected void initParentCardAccess() {
        if (parentCardAccess == null) return;

        cardDs.addItemPropertyChangeListener(e -> {
            if(e.getProperty().equals("parentCard")) {
                Card parentCardValue = ((TsCard)getItem()).getParentCard();
                if (isParentCardAccess() && (parentCardValue!=null) && (parentCardAccess != null) && !isFromOpenAction) {
                    String message = getMessage(ADD_CARD_ROLE_IN_PARENT_CARD);
                    showNotification(message, Frame.NotificationType.HUMANIZED);
                }
            }
        });
    }

    /**
     * Wraps afterCommitOpenedEntity so isFromOpenAction is true only while the opened parent is
     * written back, which keeps the listener in initParentCardAccess quiet.
     */
    protected PickerField.OpenAction getOpenAction(PickerField pickerField) {
        return new PickerField.OpenAction(pickerField) {
            @Override
            protected void afterCommitOpenedEntity(Entity item) {
                isFromOpenAction = true;
                super.afterCommitOpenedEntity(item);
                isFromOpenAction = false;
            }
        };
    }

    /**
     * Returns false when there is no checkbox or it holds null; otherwise returns its value.
     */
    protected boolean isParentCardAccess() {
        boolean access = false;
        if (parentCardAccess != null) {
            Boolean valueAccess = parentCardAccess.getValue();
            if (valueAccess != null)
                access = valueAccess;
        }
        return access;
    }

    /**
     * Before each commit, pending ACLs are bound to the current card: an ACL that already
     * references a card gets this card, otherwise one that references a template gets this card as
     * template; an ACL with neither is left as is. The ACLs of pending security items are bound to
     * the card as well, and all of them join the commit.
     */
    protected void initCommitListener() {
        cardDs.getDsContext().addListener(new DsContext.CommitListener() {

            @Override
            public void beforeCommit(CommitContext context) {
                Collection<Entity> commitInstances = context.getCommitInstances();
                T card = cardDs.getItem();

                if(!externalCardAcl.isEmpty()) {
                    for(CardAcl cr: externalCardAcl) {
                        if(cr.getCard()!=null) {
                            cr.setCard(card);
                        }
                        else {
                            if(cr.getTemplate()!=null) {
                                cr.setTemplate(card);
                            }
                        }
                    }
                    commitInstances.addAll(externalCardAcl);
                }
                if(!externalSecurityItems.isEmpty()) {
                    List<CardAcl> addedAcl = new ArrayList<>();
                    for(SecurityItem securityItem: externalSecurityItems) {
                        CardAcl currentAcl = securityItem.getCardAcl();
                        // Each security item is expected to carry an ACL; its card is overwritten
                        // with the item being committed.
                        currentAcl.setCard(card);
                        addedAcl.add(currentAcl);
                    }
                    commitInstances.addAll(addedAcl);
                }

                // Runs last so the attachment flag is read from the database just before saving.
                checkHasAttachmentsFieldForParallelUpdates();
            }

            // Clearing both lists after a commit keeps the next commit from sending the same ACLs
            // again.
            @Override
            public void afterCommit(CommitContext context, Set<Entity> result) {
                externalCardAcl.clear();
                externalSecurityItems.clear();
            }
        });

    }

    /**
     * For an existing card whose datasource is modified, hasAttachments is replaced with the value
     * from the database, so a stale flag in this editor does not overwrite attachments added
     * elsewhere in the meantime. New or unmodified cards are left alone.
     */
    protected void checkHasAttachmentsFieldForParallelUpdates() {
        T card = getItem();

        if(!PersistenceHelper.isNew(card)) {
            if(cardDs.isModified()) {
                boolean hasAttachmentsFromDb = cardService.cardHasAttachments(card.getId());
                card.setHasAttachments(hasAttachmentsFromDb);
            }
        }
    }

    /**
     * The handler receives the current card and this editor; subclasses can return another
     * handler.
     */
    protected ParentCardLookupHandler getParentCardLookupHandler() {
        return new ParentCardLookupHandler((Card) getItem(), this);
    }

    /**
     * The "exclItem" parameter passes the card itself to the lookup, so it can be left out of the
     * parent candidates.
     */
    protected Map<String, Object> getParentCardLookupParams() {
        return Collections.singletonMap("exclItem", getItem());
    }

    /**
     * Needs importantButton from addHtmlBox; its visibility comes from isImportantButtonVisible,
     * which subclasses may override.
     */
    protected void createImportantAction() {
        importantCardTools.initImportantButton(cardDs, importantButton);
        importantButton.setVisible(isImportantButtonVisible());
    }

    /**
     * Requires the scroll box 'infoScrollBox' with 'infoVBox' inside and throws otherwise.
     * infoVBox is taken out of the scroll box and placed, after a new important button, in an HTML
     * box that uses the "card_header_layout" template; the HTML box then goes back into the scroll
     * box.
     */
    protected void addHtmlBox() {
        if ((infoVBox == null) || (infoScrollBox == null))
            throw new GuiDevelopmentException("Card editor must contain scrollBox component 'infoScrollBox' with vertical layout component 'infoVBox' inside",
                    frame.getId());
        HtmlBoxLayout htmlBoxLayout = componentsFactory.createComponent(HtmlBoxLayout.class);

        importantButton = componentsFactory.createComponent(Button.class);
        importantButton.setId("importantButton");

        infoScrollBox.remove(infoVBox);

        htmlBoxLayout.add(importantButton);
        htmlBoxLayout.add(infoVBox);

        infoScrollBox.add(htmlBoxLayout);
        htmlBoxLayout.setTemplateName("card_header_layout");
        htmlBoxLayout.setStyleName("thesis-scrolled-htmlbox");
    }

    protected boolean isImportantButtonVisible() {
        return true;
    }

    /**
     * The creator is the session user, while the substituted creator is the current or substituted
     * user. Permits from copyFromCard join the pending ACLs, and any pending ACLs or items are
     * pushed into the security frames that exist.
     */
    @Override
    protected void initNewItem(T item) {
        super.initNewItem(item);
        item.setCreator(userSession.getUser());
        item.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
        if (copyFromCard != null) {
            externalCardAcl.addAll(copyPermits(item));
        }
        if(!externalCardAcl.isEmpty() || !externalSecurityItems.isEmpty())  {
            addItemsToSecurityFrame();
        }
        TsPersistenceHelper.cleanRemovedReferencesFromNewEntity(item);
    }

    /**
     * The copy mode depends on whether the target and the source are template instances. Example:
     * a new ordinary card copied from a template gives TEMPLATE_TO_CARD; a template copied from an
     * ordinary card gives CARD_TO_TEMPLATE. The codes come from getCopiedCodes.
     */
    protected List<CardAcl> copyPermits(T toItem) {
        CardSecurityService.CopyPermitsMode permitsConfig;
        boolean isItemTemplate = (toItem instanceof Templatable) && ((Templatable) toItem).isTemplateInstance();
        boolean isCopyFromCardTemplate = (copyFromCard instanceof Templatable) && ((Templatable) copyFromCard).isTemplateInstance();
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
        return cardSecurityService.copyPermits(copyFromCard, toItem, getCopiedCodes(), permitsConfig, false);
    }

    /**
     * ACLs are handed to a frame whenever either frame exists. Security items go only to the card
     * security frame and are cleared after being added, so opening the tab again does not add them
     * twice; without that frame they stay pending and the commit listener binds them.
     */
    protected void addItemsToSecurityFrame() {
        if (securityFrame != null || templateSecurityFrame !=null) {
            addExternalCardAclToSecurityFrame();
        }
        if (securityFrame != null && !externalSecurityItems.isEmpty()) {
            for(SecurityItem securityItem: externalSecurityItems) {
                securityFrame.getSecurityDs().addItem(securityItem);
            }
            externalSecurityItems.clear();
        }
    }

    /**
     * Both frames' datasources and their to-commit ACL lists are cleared first, so their contents
     * are replaced, not merged. An ACL with a template goes to the template frame when it exists,
     * otherwise one with a card goes to the card frame; each placed ACL leaves externalCardAcl, so
     * the commit listener no longer adds it. ACLs with no matching frame stay pending.
     */
    protected void addExternalCardAclToSecurityFrame() {
        if(externalCardAcl.isEmpty()) return;

        if(templateSecurityFrame !=null) {
            templateSecurityFrame.getSecurityDs().clear();
            templateSecurityFrame.getSecurityDs().getToCommitAcl().clear();
        }
        if(securityFrame != null) {
            securityFrame.getSecurityDs().clear();
            securityFrame.getSecurityDs().getToCommitAcl().clear();
        }

        List<SecurityItem> newSecurityItems = cardSecurityService.createSecurityItems(externalCardAcl);
        for(SecurityItem securityItem: newSecurityItems) {
            if(templateSecurityFrame !=null && securityItem.getCardAcl().getTemplate()!=null) {
                templateSecurityFrame.getSecurityDs().addItem(securityItem);
                externalCardAcl.remove(securityItem.getCardAcl());
            } else if(securityFrame != null && securityItem.getCardAcl().getCard()!=null) {
                securityFrame.getSecurityDs().addItem(securityItem);
                externalCardAcl.remove(securityItem.getCardAcl());
            }
        }
    }

    /**
     * Codes handed to the permit copy service; subclasses override this to copy other codes.
     */
    protected List<Integer> getCopiedCodes() {
        return Collections.singletonList(4);
    }

    /**
     * If this editor is embedded in another editor, the item is passed to that owner instead of
     * this class's own super.setItem. The steps after that depend on order: access data must exist
     * before postInit and the frame setup read it, and the process header is built or hidden only
     * after applyAccessData.
     */
    @Override
    public void setItem(Entity item) {
        // The card's own copyFrom reference is used only when no "initialTemplate" parameter was
        // given.
        if(copyFromCard == null)
            copyFromCard = ((TsCard)item).getCopyFrom();
        if(!Objects.equals(this, frame.getFrameOwner()))
            ((Window.Editor) frame.getFrameOwner()).setItem(item);
        else
            super.setItem(item);

        initParentCardAccessVisible((Card)getItem());

        accessData = createAccessData();
        if(accessData != null) {
            getAccessData().setItem((Card)getItem());
            // Putting the access data into the shared context parameters lets frames that read
            // those parameters find it.
            getContext().getParams().put("accessData", accessData);
        }

        postInit();
        createImportantAction();
        initCardProcsFrame();
        initCardRolesFrame();
        if (cardAttachmentsFrame != null) {
            cardAttachmentsFrame.postInit();
            cardAttachmentsFrame.setOnlineEditingControlsVisible(true);
        }

        if(resolutionsFrame !=null)
            resolutionsFrame.setCard((Card)getItem());

        if(actionsFrame !=null)
            initActionsFrame();

        if(startProcessButtonsFrame !=null)
            initStartProcessButtonsFrame();

        // The comment suggester gets a snapshot copy of the roles loaded at this point.
        if (cardCommentFrame != null)
            cardCommentFrame.initCardCommentSuggester(Lists.newArrayList(cardRolesDs.getItems()));

        initAttachmentInfo();
        // Adds the card's new, unsaved attachments to the attachment datasource.
        initAttachments((Card)getItem());

        initHiddenTabs();

        if (isTabComment) {
            selectCommentTab();
        }

        if (createSubCardButton != null) {
            createCreateSubCardActions();
        }

        // Runs after the frames are set up and does not block the screen.
        asyncDeleteNotification();

        applyAccessData();

        if(getAccessData().isShowProcessHeaderVisible()) {
            initState();
            initShowProcButton();
            initProcessHeaderAlignment();
        } else {
            hideProcHeaderBox();
        }

        initSignatures();
        createMultiUpload();
    }

    /**
     * For a saved card, the current or substituted user's notifications for it are deleted in a
     * background task. run stores the count in the task's field and done reads it on the UI side;
     * folders are reloaded only when at least one notification was deleted.
     */
    protected void asyncDeleteNotification() {
        final T item = getItem();
        if (!isNewItem(item)) {
            backgroundWorker.handle(new BackgroundTask<Integer, Void>(5, this) {
                protected int countDeleted = 0;
                @Override
                public Void run(TaskLifeCycle<Integer> taskLifeCycle) throws Exception {
                    countDeleted = deleteNotifications(item);
                    return null;
                }

                @Override
                public void done(Void result) {
                    super.done(result);
                    if (countDeleted > 0)
                        reloadAppFolders();
                }
            }).execute();
        }
    }

    /**
     * The frame is disabled when its id is listed in the access data's disabled components. The
     * new enabled state is ANDed with the current one, so this never re-enables a frame that was
     * already disabled.
     */
    protected void initCardProcsFrame() {
        if (cardProcFrame != null) {
            initReadonlyColumnCardRolesFrame();
            cardProcFrame.setDisabledProcesses(getDisabledProcesses());
            cardProcFrame.setCard((Card) getItem());
            if(getAccessData()!=null) {
                boolean disabled = (getAccessData().getDisabledComponents() != null) && getAccessData().getDisabledComponents().contains(cardProcFrame.getId());
                cardProcFrame.setEnabled(cardProcFrame.isEnabled() && !disabled);
                cardProcFrame.applyAccessData();
            }
        }
    }

    /**
     * The roles frame is given the card directly only when there is no process frame. The same
     * ANDed disabled-components rule as for the process frame applies.
     */
    protected void initCardRolesFrame() {
        if (cardRolesFrame != null){
            if (cardProcFrame == null)
                cardRolesFrame.setCard((Card) getItem());
            if(getAccessData()!=null) {
                boolean disabled = (getAccessData().getDisabledComponents() != null) && getAccessData().getDisabledComponents().contains(cardRolesFrame.getId());
                cardRolesFrame.setEnabled(cardRolesFrame.isEnabled() && !disabled);
            }
        }
    }

    /**
     * Only runs when signatures are in use. The card counts as validly signed only if every
     * signature entity has signatureCorrect true; a null counts as invalid. Example: three
     * entities with one null gives invalid. When the screen has no button or label of its own, a
     * box is built by createSignatureBox. Nothing is shown when the card has no signatures.
     */
    protected void initSignatures() {
        Button cardSignatureBtn = (Button) getComponent("cardSignature");
        Label cardSignatureLabel = (Label) getComponent("signatureLabel");

        if (useSignature()) {
            if (cardAttachmentsFrame != null)
                cardAttachmentsFrame.initAttachmentsSignatures((Card) getItem());
            List<SignatureEntity> list = signatureService.getSignatureEntities(cardDs.getItem());
            if (!list.isEmpty()) {
                boolean valid = true;
                for (SignatureEntity entity : list) {
                    if (entity.getSignatureCorrect() == null || !entity.getSignatureCorrect()) {
                        valid = false;
                        break;
                    }
                }

                if (cardSignatureBtn == null || cardSignatureLabel == null) {
                    HBoxLayout signBox = createSignatureBox();
                    cardSignatureBtn = (Button) signBox.getComponent("cardSignature");
                    cardSignatureLabel = (Label) signBox.getComponent("signatureLabel");
                }

                if (cardSignatureBtn != null && cardSignatureLabel != null) {
                    cardSignatureBtn.setAction(new CheckCardSignaturesAction(valid));
                    cardSignatureBtn.setVisible(true);
                    cardSignatureLabel.setVisible(true);
                }
            }
        }
    }

    /**
     * Both controls start hidden; initSignatures shows them. The box is inserted just before
     * "attachmentInfo" inside infoVBox when that component exists, otherwise it is appended at the
     * end.
     */
    protected HBoxLayout createSignatureBox() {
        HBoxLayout signBox = componentsFactory.createComponent(HBoxLayout.class);
        signBox.setId("signatureBox");
        signBox.setMargin(true, false, false, false);
        signBox.setSpacing(true);

        Label cardSignatureLabel = componentsFactory.createComponent(Label.class);
        cardSignatureLabel.setId("signatureLabel");
        cardSignatureLabel.setAlignment(Component.Alignment.MIDDLE_LEFT);
        cardSignatureLabel.setValue(getMessage("cardSignatureLab"));
        cardSignatureLabel.setVisible(false);

        Button cardSignatureBtn = componentsFactory.createComponent(Button.class);
        cardSignatureBtn.setId("cardSignature");
        cardSignatureBtn.setStyleName("link");
        cardSignatureBtn.setVisible(false);

        signBox.add(cardSignatureLabel);
        signBox.add(cardSignatureBtn);

        Component attachmentInfo = infoVBox.getComponent("attachmentInfo");

        if (attachmentInfo != null) {
            int position = infoVBox.indexOf(attachmentInfo);
            infoVBox.add(signBox, position);
        } else {
            infoVBox.add(signBox);
        }

        return signBox;
    }

    protected boolean useSignature() {
        return signatureService.getUseSignature();
    }

    /**
     * Only applies when the screen has a "header" component.
     */
    protected void initProcessHeaderAlignment() {
        Component header = getComponent("header");
        if (header != null)
            header.setAlignment(Component.Alignment.TOP_CENTER);
    }

    /**
     * Overridable so subclasses can define their own notion of a new item; the default asks
     * PersistenceHelper.
     */
    protected boolean isNewItem(T item) {
        return PersistenceHelper.isNew(item);
    }

    /**
     * Empty by default; the same list goes to both the process frame and the start-process buttons
     * frame.
     */
    protected List<String> getDisabledProcesses() {
        return Collections.emptyList();
    }

    /**
     * The disabled processes must be set before init builds the buttons.
     */
    protected void initStartProcessButtonsFrame() {
        startProcessButtonsFrame.setDisabledProcesses(getDisabledProcesses());
        startProcessButtonsFrame.init();
    }

    /**
     * Edit rights from the access data are applied to "infoGroupBox" when present, then to the
     * attachments frame. postInit calls this again after a commit.
     */
    protected void applyAccessData() {
        ComponentContainer mainContainer = getMainContainer();
        if (mainContainer != null) {
            getAccessData().applyAccessDataForContainerEditable(mainContainer, getMainContainerEditable());
        }

        setAttachmentFrameEditable();
    }

    protected void setAttachmentFrameEditable() {
        if (cardAttachmentsFrame != null)
            cardAttachmentsFrame.setEditable(getAccessData().isCardAttachmentsEditable());
    }

    protected ComponentContainer getMainContainer() {
        return ((ComponentContainer)getComponent("infoGroupBox"));
    }

    /**
     * Global edit flag of the access data; subclasses can narrow it for the main container.
     */
    protected boolean getMainContainerEditable() {
        return getAccessData().getGlobalEditable();
    }

    /**
     * Empty hook called from initCardProcsFrame before the process frame gets its card.
     */
    protected void initReadonlyColumnCardRolesFrame() {
    }

    /**
     * Every frame found here may be null, and later code checks each one. The log frame is found
     * as a component and its owning frame controller is taken. The roles frame falls back to the
     * one nested inside the process frame.
     */
    protected void findStandardComponents() {
        cardAttachmentsFrame = (ThesisCardAttachmentsFrame) ThesisWindowsHelper.getFrameById(this, "cardAttachmentsFrame");
        cardTreeFrame = (CardTreeFrame) ThesisWindowsHelper.getFrameById(this, "cardTreeFrame");
        cardProcFrame = (CardProcFrame) ThesisWindowsHelper.getFrameById(this, "cardProcFrame");
        cardProjectsFrame = (CardProjectsFrame) ThesisWindowsHelper.getFrameById(this, "cardProjectsFrame");
        actionsFrame = (ActionsFrame) ThesisWindowsHelper.getFrameById(this, "actionsFrame");
        Component cardLogFrame = getComponent("cardLogFrame");
        if (cardLogFrame != null)
            this.cardLogFrame = ((EntityLogFrame) ((WebFragment) cardLogFrame).getFrameOwner());
        securityFrame = (CardSecurityFrame) ThesisWindowsHelper.getFrameById(this, "securityFrame");
        startProcessButtonsFrame = (StartProcessButtonsFrame) ThesisWindowsHelper.getFrameById(this, "startProcessButtonsFrame");
        cardProjectsDs = (CollectionDatasource) getDsContext().get("cardProjectsDs");

        cardRolesFrame = (CardRolesFrame) ThesisWindowsHelper.getFrameById(this, "cardRolesFrame");
        if(cardRolesFrame ==null)
            cardRolesFrame = (CardRolesFrame) ThesisWindowsHelper.getFrameById(this, "cardProcFrame.cardRolesFrame");
    }

    protected void initActionsFrame() {
        actionsFrame.initActions((Card)getItem(), false);
    }

    /**
     * On each tab change the upload drop zone moves to the selected tab while the multi-upload
     * field is visible, and then the tab-specific setup runs.
     */
    protected void initLazyTabs() {
        tabsheet.addSelectedTabChangeListener(e -> {
            if (multiUploadField != null && multiUploadField.isVisible()) {
                multiUploadField.setDropZone(getTabDropZone(e.getSelectedTab().getName()));
            }
            tabSheetTabChanged(e.getSelectedTab().getName());
        });
    }

    /**
     * The comment frame is marked closed first and reopened only on the comment tab. Returns true
     * for the tree, security, template security, log and links tabs; the comment tab and any other
     * tab give false. Security frames are looked up again if not yet found, refreshed with the
     * access data's edit flag, and receive any pending ACLs each time the tab is opened.
     */
    protected boolean tabSheetTabChanged(String tabName) {
        if(cardCommentFrame != null)
            cardCommentFrame.setFrameIsOpened(false);

        switch (tabName) {
            case "cardTreeTab":
                if (cardTreeFrame != null)
                    cardTreeFrame.setCard((Card) getItem());
                return true;
            case "securityTab":
                if (securityFrame == null)
                    securityFrame = (CardSecurityFrame) ThesisWindowsHelper.getFrameById(this, "securityFrame");
                if (securityFrame != null) {
                    securityFrame.setEditable(accessData.getSecurityFrameEditable());
                    securityFrame.refresh();
                    addItemsToSecurityFrame();
                }
                return true;
            case "templateSecurityTab":
                if (templateSecurityFrame == null)
                    templateSecurityFrame = (TemplateCardSecurityFrame) ThesisWindowsHelper.getFrameById(this, "templateSecurityFrame");
                if (templateSecurityFrame !=null) {
                    templateSecurityFrame.setEditable(accessData.getSecurityFrameEditable());
                    templateSecurityFrame.refresh();
                    addItemsToSecurityFrame();
                }
                return true;
            case "cardLogTab":
                if (cardLogFrame != null)
                    cardLogFrame.refresh();
                return true;
            case "cardCommentTab":
                if(cardCommentFrame != null) {
                    cardCommentFrame.initTree();
                    cardCommentFrame.setFrameIsOpened(true);
                }
                break;
            case "cardLinksTab":
                CardLinksFrame cardLinksFrame = (CardLinksFrame) ThesisWindowsHelper.getFrameById(this, "cardLinksFrame");
                if (cardLinksFrame != null)
                    cardLinksFrame.init();
                return true;
            default:
                break;
        }

        return false;
    }

    public ThesisCardAttachmentsFrame getCardAttachmentsFrame() {
        return cardAttachmentsFrame;
    }

    /**
     * Only new attachments not yet in the datasource are added; saved ones are assumed loaded
     * already. Example: a card with three attachments, one of them new and missing from the
     * datasource, adds just that one. They are collected first and added afterwards.
     */
    protected void initAttachments(Card item) {
        if (attachmentsDs != null) {
            List<CardAttachment> cas = new LinkedList<>();
            if (item.getAttachments() != null &&  !item.getAttachments().isEmpty()) {
                for (CardAttachment ca : item.getAttachments()) {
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

    /**
     * Throws when the screen has no state holder, since the process state cannot be placed
     * anywhere.
     */
    protected void initState() {
        ComponentContainer stateHolder = getStateHolder();
        if (stateHolder == null)
            throw new GuiDevelopmentException("Card editor does not contain state holder component, so process state info can not be shown",
                    frame.getId());
        stateHolder.add(createState());
    }

    /**
     * The caption is the card's localized state, or the main "process.completed" message when that
     * is blank. Clicking opens the screen named by getShowProcessScreen.
     */
    protected Component createState() {
        String locState = ((TsCard)getItem()).getLocState();
        if (StringUtils.isBlank(locState)) {
            locState = messages.getMainMessage("process.completed");
        }
        Button button = componentsFactory.createComponent(Button.class);
        button.setCaption(locState);
        button.setStyleName("link");
        WebComponentsHelper.unwrap(button).addStyleName("thesis-without-border");
        WebComponentsHelper.unwrap(button).addStyleName("thesis-without-padding");
        button.setAction(new ShowProcessAction(tabsheet, (Card)getItem(), getShowProcessScreen()));
        return button;
    }

    protected void hideProcHeaderBox() {
        Component procStateBox = getComponent("procStateBox");
        if (procStateBox != null)
            procStateBox.setVisible(false);
    }

    protected String getShowProcessScreen() {
        return "processVisualizationFrame";
    }

    /**
     * The action starts disabled, and the same instance is attached to the new button in the
     * process frame's panel and to the process table. Nothing is added when there is no process
     * frame.
     */
    protected void initShowProcButton() {
        if (cardProcFrame != null) {
            Button button = componentsFactory.createComponent(Button.class);
            Action action = createShowProcessFromDsAction();
            button.setAlignment(Component.Alignment.MIDDLE_RIGHT);
            button.setCaption(getMessage("showProcess"));
            button.setAction((action));
            action.setEnabled(false);

            cardProcFrame.getButtonPanel().add(button);
            cardProcFrame.getCardProcTable().addAction(action);
        }
    }

    protected Action createShowProcessFromDsAction() {
        return new ShowProcessFromDsAction(tabsheet, cardProcDs);
    }

    /**
     * The header link list is always emptied, but rebuilt only when the attachment datasource is
     * VALID. The attachments are reduced to the last or main version per key, sorted by main flag
     * and date, and each becomes a link button that opens its file. The info grid is hidden when
     * no versions remain; when the datasource is not valid its visibility stays as it was.
     */
    protected void initAttachmentInfo() {
        if (attachmentInfo != null) {
            attachmentBox.removeAll();
            if (attachmentsDs != null && Datasource.State.VALID == attachmentsDs.getState()) {
                List<CardAttachment> attachmentList = new ArrayList<>();
                for (UUID id : attachmentsDs.getItemIds()) {
                    CardAttachment attachment = attachmentsDs.getItem(id);
                    attachmentList.add(attachment);
                }
                Map<UUID, CardAttachment> lastVersions = cardAttachmentTools.getLastOrMainVersion(attachmentList, true);
                List<CardAttachment> sortedAttachments = cardAttachmentTools.sortByMainAndDate(lastVersions.values());
                for (final CardAttachment attachment : sortedAttachments) {
                    if (attachment != null) {
                        final String linkName = getLinkNameOfCardAttachment(attachment);
                        Button attachmentButton = componentsFactory.createComponent(Button.class);
                        attachmentButton.setStyleName("link");
                        attachmentButton.setCaption(linkName);
                        attachmentButton.setAction(new AbstractAction("openAttachment") {
                            @Override
                            public void actionPerform(Component component) {
                                openAttachment(attachment);
                            }

                            @Override
                            public String getCaption() {
                                return linkName;
                            }
                        });
                        attachmentBox.add(attachmentButton);
                    }
                }
                if(lastVersions.isEmpty()) {
                    attachmentInfo.setVisible(false);
                } else {
                    attachmentInfo.setVisible(true);
                }
            }
        }
    }

    /**
     * Example: name "Contract" with extension "pdf" gives "Contract (pdf)". With a blank name the
     * file id, a dot and the extension are used. With neither a name nor a file, nothing is
     * appended.
     */
    protected String getLinkNameOfCardAttachment(Attachment attachment)  {
        FileDescriptor fd = attachment.getFile();
        StringBuilder linkName = new StringBuilder();
        if (StringUtils.isNotBlank(attachment.getName())) {
            linkName.append(attachment.getName());
            if (fd != null && StringUtils.isNotBlank(fd.getExtension())) {
                linkName.append(" (").append(fd.getExtension()).append(")");
            }
        } else if (fd != null) {
            linkName.append(fd.getId()).append(".").append(fd.getExtension());
        }

        return linkName.toString();
    }

    /**
     * The file is shown through the ExportDisplay bean; an attachment without a file descriptor
     * gives an error notification.
     */
    protected void openAttachment(Attachment attachment) {
        FileDescriptor fd = attachment.getFile();
        if (fd != null) {
            AppBeans.get(ExportDisplay.class).show(fd);
        } else {
            showNotification(messages.getMessage(getClass(), "descriptionNotFound"), Frame.NotificationType.ERROR);
        }
    }

    /**
     * Only registered when both the tab helper and the attachments frame are present.
     */
    protected void addAttachmentTabChangeListener() {
        if(cardTabSheetHelper != null && cardAttachmentsFrame != null) {
            cardTabSheetHelper.addTabChangeListener(tabsheet, "attachmentsTab",
                    cardTabSheetHelper.createAttachmentTabChangeHandler(cardAttachmentsFrame));
        }
    }

    /**
     * Caption and icon depend on the validity fixed when the action was built, while the dialog
     * reloads the signature entities when clicked.
     */
    protected class CheckCardSignaturesAction extends AbstractAction {
        protected boolean valid;

        public CheckCardSignaturesAction(boolean valid) {
            super("checkDocSignatures");
            this.valid = valid;
        }

        @Override
        public String getCaption() {
            if (valid) {
                return getMessage("cardSignatureValid");
            } else {
                return getMessage("cardSignatureInvalid");
            }
        }

        @Override
        public String getIcon() {
            if (valid) {
                return "icons/ok.png";
            } else {
                return "icons/cancel.png";
            }
        }

        @Override
        public void actionPerform(Component component) {
            List<SignatureEntity> list = signatureService.getSignatureEntities(cardDs.getItem());
            Map<String, Object> params = new HashMap<>();
            params.put("signatures", list);
            params.put("disableApplySettings", true);
            // The signature list goes to the "showSignatures" dialog, sized 800 by 250.
            openWindow("showSignatures", WindowManager.OpenType.DIALOG, params).getDialogOptions()
                    .setWidth(800f)
                    .setHeight(250f);
        }
    }

    /**
     * The action is a prototype bean that receives this editor; the button becomes visible only
     * here.
     */
    protected void createCreateSubCardActions() {
        createSubCardButton.addAction(AppBeans.getPrototype("thesis_CreateSubCardAction", "createSubCard", this));
        createSubCardButton.setVisible(true);
    }

    /**
     * Returns the number of deleted notifications, which asyncDeleteNotification uses to decide on
     * a folder reload.
     */
    protected int deleteNotifications(Card card) {
        return wfService.deleteNotifications(card, userSession.getCurrentOrSubstitutedUser());
    }

    /**
     * Reopens with an empty parameter map.
     */
    @Override
    public ReopenableWindow reopen() {
        return reopen(new HashMap<String, Object>());
    }

    /**
     * The parameters are copied into a new map, so the helper works on its own copy and the
     * caller's map stays as it was.
     */
    @Override
    public ReopenableWindow reopen(Map<String, Object> parameters) {
        Map<String, Object> reopenParamMap = new HashMap<>(parameters);
        return (ReopenableWindow) cardTabSheetHelper.reopen(reopenParamMap);
    }

    public CardTabSheetHelper getCardTabSheetHelper() {
        return cardTabSheetHelper;
    }

    /**
     * Runs only once: a non-empty map means the tabs are already handled, since setItem can run
     * again after a commit. If filtering leaves the map empty, the next call tries again.
     */
    protected void initHiddenTabs() {
        if (!hiddenTabs.isEmpty())
            return;

        fillHiddenTabs();
        ((ThesisTabSheet) tabsheet).setAdditionalInfoDescription(getMessage("additionalInfo"));
        ((ThesisTabSheet) tabsheet).setAdditionalInfoIcon("icons/plus-btn.png");
        cardTabSheetHelper.hideTabs(this, hiddenTabs, (ThesisTabSheet) tabsheet);
    }

    /**
     * Candidate tabs with their captions; the projects tab is a candidate only when there are no
     * projects. For a template, securityTab gets the template caption and templateSecurityTab is
     * added with the plain security caption. The final map keeps only the candidates allowed by
     * getTabsToHide.
     */
    protected void fillHiddenTabs() {
        if (cardProjectsDs == null || cardProjectsDs.getItemIds().isEmpty()) {
            hiddenTabs.put("cardProjectsTab", messages.getMessage(getClass(), "cardProjectsTab"));
        }
        hiddenTabs.put("processTab", messages.getMessage(getClass(), "processTab"));

        hiddenTabs.put("cardTreeTab", messages.getMessage(getClass(), "cardTreeTab"));
        hiddenTabs.put("cardCommentTab", messages.getMessage(getClass(), "cardCommentTab"));
        hiddenTabs.put("cardLogTab", messages.getMessage(getClass(), "cardLogTab"));
        hiddenTabs.put("openHistoryTab", messages.getMessage(getClass(), "openHistoryTab"));
        hiddenTabs.put("securityTab", messages.getMessage(getClass(), "securityTab"));
        hiddenTabs.put("attachmentsTab", messages.getMessage(getClass(), "attachmentsTab"));
        if((getItem() instanceof Templatable) && (((Templatable)getItem()).isTemplateInstance())) {
            hiddenTabs.put("securityTab", messages.getMessage(getClass(), "securityTab.template"));
            hiddenTabs.put("templateSecurityTab", messages.getMessage(getClass(), "securityTab"));
        }
        hiddenTabs = getTabsToHide(hiddenTabs);
    }

    /**
     * Uses a fresh lookup of the comment frame and builds its tree right away, because no tab
     * change event has built it.
     */
    protected void selectCommentTab() {
        TabSheet.Tab cardCommentTab = tabsheet.getTab("cardCommentTab");
        if (cardCommentTab != null) {
            tabsheet.setTab("cardCommentTab");
            CardCommentFrame cardCommentFrame = (CardCommentFrame) ThesisWindowsHelper.getFrameById(this, "cardCommentFrame");
            cardCommentFrame.initTree();
        }
    }

    /**
     * Linear search by name; returns null when no tab matches.
     */
    protected TabSheet.Tab getTabIfExist(TabSheet ts, String tabName) {
        for(TabSheet.Tab tab: ts.getTabs()) {
            if(tabName.equals(tab.getName())) {
                return tab;
            }
        }
        return null;
    }

    /**
     * A removed tab is also dropped from hiddenTabs so the additional-info menu no longer lists
     * it.
     */
    protected void removeTabIfExist(TabSheet ts, String tabName) {
        if (ts.getTab(tabName) != null) {
            ts.removeTab(tabName);
            if(hiddenTabs.containsKey(tabName)) {
                hiddenTabs.remove(tabName);
            }
        }
    }

    /**
     * The helper's validation runs first; if it fails, the additional rules are skipped.
     */
    @Override
    public boolean validateAll() {
        if(!cardTabSheetHelper.validateAll())
            return false;
        return validateAllPostProcess();
    }

    public boolean validateAllPostProcess() {
        return validateAllPostProcess(new ValidationErrors());
    }

    /**
     * Additional rules collect into the given errors, which are then handled and decide the
     * result.
     */
    public boolean validateAllPostProcess(ValidationErrors errors) {
        validateAdditionalRules(errors);
        return handleValidationErrors(errors);
    }

    /**
     * Only after a successful commit are the actions frame's save buttons triggered, and then the
     * window closes with the commit id, which makes the close listener reload the folders.
     */
    @Override
    public void commitAndClose() {
        if (commit()) {
            if (actionsFrame != null)
                doSaveBtnAction();
            close(Window.COMMIT_ACTION_ID);
        }
    }

    @Override
    public void saveSettings() {
        if (cardAttachmentsFrame != null)
            cardAttachmentsFrame.saveModeSetting();
        super.saveSettings();
    }

    /**
     * Performs every enabled, visible button whose action id is "SAVE_ACTION".
     */
    protected void doSaveBtnAction() {
        for (Component cmp : actionsFrame.getComponents()) {
            if ((cmp instanceof Button) && cmp.isEnabled() && cmp.isVisible() && "SAVE_ACTION".equals(((Button) cmp).getAction().getId())) {
                ((Button) cmp).getAction().actionPerform(cmp);
            }
        }
    }

    /**
     * Keeps a candidate only when the config lists it and the tab sheet has it. Example:
     * candidates cardTreeTab, securityTab and cardLogTab with the default config drop cardTreeTab
     * and keep the other two if both tabs exist.
     */
    protected Map<String, String> getTabsToHide(Map<String, String> candidates) {
        Map<String, String> tabsToHide = new HashMap<>();
        String[] splitTabs = getHiddenTabsConfig().split(",");
        for ( Map.Entry<String, String> entry: candidates.entrySet()) {
            if (Arrays.asList(splitTabs).contains(entry.getKey()) && cardTabSheetHelper.hasTab(tabsheet, entry.getKey())) {
                tabsToHide.put(entry.getKey(), entry.getValue());
            }
        }
        return tabsToHide;
    }

    /**
     * Comma-separated tab names, matched exactly without trimming.
     */
    protected String getHiddenTabsConfig() {
        return "cardProjectsTab,securityTab,cardLogTab,openHistoryTab,processTab,templateSecurityTab";
    }

    /**
     * When the counter changes the caption of a tab that is currently hidden, the hidden-tab map
     * gets the new caption and the additional-info button actions are rebuilt, so the menu shows
     * the count.
     */
    protected void addCounterOnTab(CollectionDatasource<? extends Entity, UUID> ds, String tabName) {
        cardTabSheetHelper.addCounterOnTab(ds, tabsheet, tabName, (name, caption) -> {
            Map<String, String> hideTabs = cardTabSheetHelper.getHiddenTabs();
            if (hideTabs != null && hideTabs.containsKey(name)) {
                hideTabs.put(name, caption);
                cardTabSheetHelper.refreshAdditionalInfoButtonActions(hideTabs);
            }
        });
    }

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
    }

    /**
     * Goes through the application instance to the main window.
     */
    protected void reloadAppFolders() {
        DocflowApp.getInstance().getMainWindow().reloadAppFolders();
    }

    protected void initCategoryAttrsFromCard(TsCard tsCard) {
        initCategoryAttrsFromCard(tsCard, true);
    }

    /**
     * Values stored on the card are copied into the runtime properties item; with rewriteProps the
     * datasource is refreshed first and every value overwritten, without it only empty values are
     * filled. Each attribute that got a value is removed from the remaining list. Example:
     * attributes A, B and C with card values for A and B leave C, which gets its default on a
     * template and null otherwise.
     */
    protected void initCategoryAttrsFromCard(TsCard tsCard, boolean rewriteProps) {
        List<CategoryAttribute> attributes = runtimePropertiesService.getCategoryAttributes(tsCard.getId());
        //attributes from card, they can store both dynamic attrs value of this card and card MetaClass attrs value
        tsCard = (TsCard) runtimePropertiesService.fetchDynamicAttributes(tsCard);
        List<CategoryAttributeValue> categoryAttributesValues = tsCard.getDynamicAttributes() != null ? Lists.newArrayList(tsCard.getDynamicAttributes().values()) : Collections.emptyList();
        if (rewriteProps) {
            //init dynamic attributes of the card
            runtimePropsDs.refresh();
        }
        // Taken after the optional refresh, so it is the item the refresh produced.
        DynamicAttributesEntity rDsItem = (DynamicAttributesEntity) runtimePropsDs.getItem();
        for (CategoryAttributeValue attrValue : categoryAttributesValues){
            CategoryAttribute categoryAttribute = attrValue.getCategoryAttribute();
            String attributeCode = DynamicAttributesUtils.encodeAttributeCode(categoryAttribute.getCode());
            if(rewriteProps || rDsItem.getValue(attributeCode) == null)
                rDsItem.setValue(attributeCode, attrValue.getValue());
            attributes.remove(categoryAttribute);
        }
        boolean isTemplate = isTemplate(tsCard);
        for (CategoryAttribute attribute : attributes){
            Object initValue = null;
            if (isTemplate){
                // For an entity attribute the default value is treated as a key: the entity is
                // loaded with the minimal view by its primary key name and becomes the initial
                // value.
                if (BooleanUtils.isTrue(attribute.getIsEntity())){
                    MetaClass entityMetaClass = metadata.getClassNN(attribute.getJavaClassForEntity());
                    LoadContext<Entity> lc = new LoadContext<>(entityMetaClass).setView(View.MINIMAL);
                    String pkName = referenceToEntitySupport.getPrimaryKeyForLoadingEntity(entityMetaClass);
                    lc.setQueryString(String.format("select e from %s e where e.%s = :entityId", entityMetaClass.getName(), pkName))
                            .setParameter("entityId", attribute.getDefaultValue());
                    Entity defaultEntity = dataManager.load(lc);
                    initValue = defaultEntity;
                }
                else if (Boolean.TRUE.equals(attribute.getIsCollection())){
                    List<Object> list = new ArrayList<>();
                    list.add(attribute.getDefaultValue());
                    initValue = list;
                }
                else
                    initValue = attribute.getDefaultValue();
            }
            rDsItem.setValue(DynamicAttributesUtils.encodeAttributeCode(attribute.getCode()), initValue);
        }
        ((RuntimePropsDatasourceImpl)runtimePropsDs).valid();
    }

    /**
     * A task pattern, or a document flagged as template.
     */
    protected boolean isTemplate(TsCard tsCard) {
        return  (tsCard instanceof TaskPattern) ||
                ((tsCard instanceof Doc) && (((Doc) tsCard).getTemplate()));
    }

    /**
     * True when anything in the context is modified or the card has never been saved.
     */
    public boolean needShowSaveCardDialog() {
        return getDsContext().isModified() || PersistenceHelper.isNew(getItem());
    }

    /**
     * postInit also runs from setItem. After a commit the listener from createDsContextListener
     * has set the flag, so the role update and folder reload run once, the commit-only state is
     * reset, and the access data is applied again.
     */
    @Override
    protected void postInit() {
        super.postInit();
        if(inAfterCommitEvent) {
            initAfterCommitEvent();
            toCommit.clear();
            inAfterCommitEvent = false;
            committedEntities = null;
            applyAccessData();
        }
    }

    /**
     * Only committed CardRole instances are passed on. The roles frame's actor field map is
     * cleared, and its temporary roles datasource, if present, is told which roles were committed.
     * committedEntities is set by afterCommit just before this runs.
     */
    protected void initAfterCommitEvent() {
        Set<Entity> rolesToCommit = new HashSet<>();
        for(Entity entry: committedEntities) {
            if(entry instanceof CardRole)
                rolesToCommit.add(entry);
        }
        if(cardRolesFrame != null) {
            cardRolesFrame.getActorFieldsMap().clear();
            CollectionDatasourceImpl tmpCardRolesDs = (CollectionDatasourceImpl) cardRolesFrame.getDsContext().get("tmpCardRolesDs");
            if(tmpCardRolesDs !=null) {
                tmpCardRolesDs.committed(rolesToCommit);
            }
        }
        reloadAppFolders();
    }

    /**
     * Registered at the start of init. beforeCommit adds the entities queued in toCommit but skips
     * attachments; afterCommit only records the result for postInit.
     */
    protected void createDsContextListener() {
        getDsContext().addListener(new DsContext.CommitListener() {
            @Override
            public void beforeCommit(CommitContext context) {
                for (Entity entity : toCommit) {
                    if (!(entity instanceof CardAttachment))
                        context.getCommitInstances().add(entity);
                }
            }

            @Override
            public void afterCommit(CommitContext context, Set<Entity> result) {
                inAfterCommitEvent = true;
                committedEntities = result;
            }
        });
    }

    /**
     * After a successful post-commit the access data is pointed at the current item, since the
     * committed item can be a different instance.
     */
    @Override
    protected boolean postCommit(boolean committed, boolean close) {
        if (super.postCommit(committed, close)) {
            if (accessData != null) {
                getAccessData().setItem((Card)getItem());
            }
            return true;
        }
        return false;
    }

    /**
     * The upload field is visible only while the attachments frame is editable; it must already
     * exist, as createMultiUpload ensures.
     */
    protected void setMultiUploadEnabled() {
        if(cardAttachmentsFrame != null) {
            multiUploadField.setVisible(cardAttachmentsFrame.isEditable());
        }
    }

    /**
     * Empties the card security frame's datasource and its to-commit ACLs; does nothing without
     * that frame.
     */
    protected void clearSecurityDs() {
        if (securityFrame == null) return;

        securityFrame.getSecurityDs().clear();
        securityFrame.getSecurityDs().getToCommitAcl().clear();
    }

    /**
     * Returns null when the tab does not exist or its content is not a box layout.
     */
    protected UploadField.DropZone getTabDropZone(String tabName) {
        Component tabComponent = tabsheet.getTabComponent(tabName);
        if(tabComponent instanceof BoxLayout) {
            return new UploadField.DropZone(((BoxLayout) tabComponent));
        }

        return null;
    }

    /**
     * The field feeds the attachments frame's datasource through its attachment creator, starts
     * with the main tab as drop zone and is added to the window.
     */
    protected void createMultiUpload() {
        if(cardAttachmentsFrame != null) {
            multiUploadField = attachmentActionsTools.createMultiUploadField(cardAttachmentsFrame.getAttachmentCreator(),
                    cardAttachmentsFrame.getAttachmentsDs(), this, getTabDropZone("mainTab"));
            add(multiUploadField);
            setMultiUploadEnabled();
        }
    }

    /**
     * Visible only for a new card. Clicking stores the current item and opens a lookup of
     * templates of the given metaclass; the handler asks for confirmation and then copies the
     * chosen template into the card.
     */
    public class CreateCardFromTemplateAction extends AbstractAction {
        protected T card;
        protected com.telsaria.chile.core.model.MetaClass templateMetaClass;

        public CreateCardFromTemplateAction(String id, com.telsaria.chile.core.model.MetaClass templateMetaClass) {
            super(id);
            this.templateMetaClass = templateMetaClass;
        }

        @Override
        public void actionPerform(Component component) {
            card = getItem();
            SimpleLookup.LookupConfig lookupConfig = createLookupConfig();
            Map<String, Object> lookupParams = getLookupParams(lookupConfig);
            openLookup("sys$SimpleLookup", createLookupActionHandler(), WindowManager.OpenType.DIALOG, lookupParams)
                    .getDialogOptions()
                    .setHeight(600f)
                    .setWidth(850f);

        }

        /**
         * Wraps the lookup configuration under the "lookupConfig" key expected by the simple
         * lookup screen.
         */
        private Map<String, Object> getLookupParams(SimpleLookup.LookupConfig lookupConfig) {
            return Collections.<String, Object>singletonMap("lookupConfig", lookupConfig);
        }

        /**
         * A table lookup over the template metaclass showing only the "templateName" column.
         */
        protected SimpleLookup.LookupConfig createLookupConfig() {
            SimpleLookup.LookupConfig lookupConfig = new SimpleLookup.LookupConfig();
            lookupConfig.setEntity(templateMetaClass.getName());
            lookupConfig.setQuery(getTemplatesLookupQuery());
            lookupConfig.setComponentType(SimpleLookup.ComponentType.TABLE);
            lookupConfig.setColumns(Collections.singletonList("templateName"));
            lookupConfig.setLookupTitle(getMessage("templatesTitle"));
            return lookupConfig;
        }

        /**
         * Selects every instance of the template metaclass; override to narrow the choice.
         */
        protected String getTemplatesLookupQuery() {
            return String.format("select t from %s t", templateMetaClass.getName());
        }

        protected Lookup.Handler createLookupActionHandler() {
            return new CreateCardFromTemplateActionHandler<>();
        }

        @Override
        public String getCaption() {
            return getMessage("createFromPattern");
        }

        @Override
        public boolean isVisible() {
            return isNewItem(getItem());
        }

        /**
         * Only the first selected item is used; an empty selection or a null first item returns
         * without a dialog.
         */
        public class CreateCardFromTemplateActionHandler<TemplateType extends TsCard> implements Lookup.Handler {
            @Override
            public void handleLookup(Collection items) {
                if (CollectionUtils.isEmpty(items)) {
                    return;
                }
                final TemplateType template = (TemplateType) (items.iterator().next());
                if (template == null) {
                    return;
                }
                String message = messages.getMessage(messages.getMainMessagePack(), "dialogs.Confirmation.CreateFromPattern");
                frame.showOptionDialog(getMessage("dialogs.Confirmation"), message, Frame.MessageType.CONFIRMATION,
                        new DialogAction[]{new DialogAction(DialogAction.Type.YES, true) {
                            @Override
                            public void actionPerform(Component component) {
                                copyCardFromTemplate(template);
                                initCard(template);
                            }
                        }, new DialogAction(DialogAction.Type.NO) {
                        }}
                );
            }

            /**
             * Order matters: the commit queue is reset and pending property changes under the card
             * are dropped before the copied card replaces the datasource item. New attachments are
             * then added and committed only when the card has a creation timestamp. Permits copied
             * from the template replace the pending ACLs, the security datasource is cleared,
             * roles follow the first process (or none), default actors are set, and the ACLs go
             * into the frames.
             */
            protected void initCard(final TemplateType template) {
                toCommit = new HashSet<>();
                clearPropertiesDatasources();
                cardDs.setItem(CreateCardFromTemplateAction.this.card);

                initAttachments(CreateCardFromTemplateAction.this.card);
                if (CreateCardFromTemplateAction.this.card.getCreateTs() != null)
                    attachmentsDs.commit();
                externalCardAcl = cardSecurityService.copyPermits(template,
                        CreateCardFromTemplateAction.this.card, getCopiedCodes(), CardSecurityService.CopyPermitsMode.TEMPLATE_TO_CARD, false);
                clearSecurityDs();
                if (cardRolesFrame != null) {
                    cardRolesFrame.procChanged(CollectionUtils.isEmpty(CreateCardFromTemplateAction.this.card.getProcs())
                            ? null : CreateCardFromTemplateAction.this.card.getProcs().get(0).getProc());
                    initDefaultActors();
                }

                addItemsToSecurityFrame();
            }

            /**
             * Clears the commit lists of every collection property datasource whose master is the
             * card datasource, so changes pending for the previous card content are not committed.
             */
            protected void clearPropertiesDatasources() {
                for(Datasource datasource: getDsContext().getAll()) {
                    if(datasource instanceof CollectionPropertyDatasourceImpl &&
                            cardDs.equals(((CollectionPropertyDatasourceImpl)datasource).getMaster())) {
                        ((CollectionPropertyDatasourceImpl)datasource).clearCommitLists();
                    }
                }
            }

            /**
             * The template is reloaded with the "edit" view. The card is given the attachments now
             * in the datasource before copying, and the copied result replaces the stored card.
             */
            protected void copyCardFromTemplate(TemplateType template) {
                template = getDsContext().getDataSupplier().reload(template, "edit");
                CreateCardFromTemplateAction.this.card.setAttachments(new ArrayList<>(attachmentsDs.getItems()));
                CreateCardFromTemplateAction.this.card = (T) cardCopyService.<TsCard>copyCard(template, CreateCardFromTemplateAction.this.card, "copyConfig_Card");
                TsPersistenceHelper.cleanRemovedReferencesFromNewEntity(CreateCardFromTemplateAction.this.card);
            }

        }
    }

    /**
     * Each process must be selected in both the datasource and the table before its default actors
     * are set, because the roles frame works on the current process. The table is selected only
     * when cardProcFrame is present.
     */
    protected void initDefaultActors() {
        for(UUID id: cardProcDs.getItemIds()) {
            CardProc item = cardProcDs.getItem(id);
            cardProcDs.setItem(item);
            if (cardProcFrame != null)
                cardProcFrame.getCardProcTable().setSelected(item);
            cardRolesFrame.initDefaultActors(cardProcDs.getItemNN(id).getProc());
        }
    }

}
