/*
 * Drives the editing screen for document cards. init reads screen parameters (justCreated,
 * initialTemplate, whether the package-document field keeps its open button, an extra close
 * listener) and sets up the EML button and the contractor lookup. setItem then sets the
 * portal-publish button and header label, package-document visibility, contractor editability and
 * the EDM response-signature status from the loaded document. The remaining overrides hook into
 * the base editor's lifecycle (postInit, applyAccessData, adjustForTemplate, postValidate,
 * closeAndRun, initPrintActions), and most of them call the base version and then add their own
 * steps. Access rules come from a DocAccessData prototype built in createAccessData and read back
 * through getAccessData.
 */
package com.telsaria.thesis.web.ui.simpledoc;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.thesis.core.app.ArchiveService;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.config.PortalIntegrationConfig;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.core.enums.OfficeFileState;
import com.telsaria.thesis.core.enums.PortalPublishState;
import com.telsaria.thesis.gui.processaction.DefaultCardAccessData;
import com.telsaria.thesis.gui.processaction.doc.DocAccessData;
import com.telsaria.thesis.web.actions.CreateEmlAction;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.basicdoc.editor.AbstractDocEditor;
import com.telsaria.thesis.web.ui.common.CreateEmlHandler;
import com.telsaria.thesis.web.ui.common.cardcomment.CardCommentFrame;
import com.telsaria.thesis.web.ui.simpledoc.action.ChangePortalPublishStateAction;
import com.telsaria.thesis.web.ui.simpledoc.action.MarkToPublishAction;
import com.telsaria.thesis.web.ui.tools.ContractorLookupTools;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The type parameter lets subclasses reuse the editor for other Doc subtypes, but many methods
 * cast getItem() to Doc or SimpleDoc, so the edited item must fit those casts wherever the
 * matching components exist.
 */
public class SimpleDocEditor<T extends Doc> extends AbstractDocEditor<T> {
    @Inject
    protected Button createEmlButton;

    @Inject
    protected CollectionDatasource<Organization, UUID> organizationDs;

    @Inject
    protected TextField theme;

    @Inject
    protected PortalIntegrationService portalIntegrationService;

    @Inject
    protected LicensingService licensingService;

    @Inject
    protected ContractorLookupTools contractorLookupTools;

    @Inject
    protected PackageDocService packageDocService;

    @Inject
    protected LookupPickerField docCategory;

    /**
     * Filled in init from the cached configuration; validateTemplateForPortalIntegration reads the
     * registration template from it.
     */
    protected PortalIntegrationConfig portalIntegrationConfig;

    /**
     * Set from the justCreated screen parameter; when true, isNewItem treats the item as new even
     * after it has been persisted.
     */
    protected boolean justCreated;

    protected Component organization;
    /**
     * Looked up by id in initPortalPublishButton; it stays null when the screen layout has no such
     * button.
     */
    protected Button portalPublishButton;
    /**
     * Read from screen parameters in init and defaulted to true; when false,
     * initPackageDocFieldVisible strips the open action from the package-document picker.
     */
    protected Boolean packageDocFieldWithOpenButton;

    @Override
    protected DefaultCardAccessData createAccessData() {
        // Builds a prototype bean by name from the screen parameters; getAccessData later narrows
        // the same object to DocAccessData, so the bean must be of that type.
        return (DefaultCardAccessData) AppBeans.getPrototype("thesis_DocAccessData", getContext().getParams());
    }

    @Override
    protected DocAccessData getAccessData() {
        return (DocAccessData) accessData;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void init(Map<String, Object> params) {
        // Runs before super.init so the CONTRACTORS_FROM_SUBSCRIBER_EDM flag it may put into
        // params is already present for the base initialisation and for initContractorField
        // further down.
        initContractorsDsParam(params);

        super.init(params);

        portalIntegrationConfig = configuration.getConfigCached(PortalIntegrationConfig.class);
        // defaultEntityConfig is inherited; the print-letter logic compares the document kind with
        // its default letter kind.
        defaultEntityConfig = configuration.getConfigCached(DefaultEntityConfig.class);

        // BooleanUtils.isTrue turns a missing or null parameter into false.
        justCreated = BooleanUtils.isTrue((Boolean) params.get("justCreated"));
        initialTemplate = (Doc) params.get("initialTemplate");

        // A null value means the caller did not pass the parameter, so the default of keeping the
        // open button applies.
        packageDocFieldWithOpenButton = (Boolean) params.get("packageDocFieldWithOpenButton");
        if (packageDocFieldWithOpenButton == null) {
            packageDocFieldWithOpenButton = true;
        }

        // The listener is removed before it is added so it ends up registered once, even if it was
        // already attached.
        Window.CloseListener closeListener = (Window.CloseListener) params.get("closeListener");
        if (closeListener != null) {
            removeCloseListener(closeListener);
            addCloseListener(closeListener);
        }

        createEmlAction();

        // The flag is read back from params, where initContractorsDsParam may have set it before
        // the base init ran.
        initContractorField(BooleanUtils.isTrue(ThesisScreenParameters.CONTRACTORS_FROM_SUBSCRIBER_EDM.get(params)));

        initVoiceControl();
    }

    protected void initVoiceControl() {
        VoiceCompanionsRepository.voiceCompanion(docCategory).setPriorityOffset(20);
    }

    @Override
    protected void initOrganizationField(Doc doc) {
        // The organization datasource is reloaded only when the document already has an
        // organization; otherwise it keeps whatever the base initialisation loaded.
        super.initOrganizationField(doc);

        if (doc.getOrganization() != null) {
            organizationDs.refresh();
        }
    }

    protected void createEmlAction() {
        // The handler is bound to this editor. initEmlButton and adjustForTemplate decide whether
        // the button is visible.
        CreateEmlHandler handler = new CreateEmlHandler(this);

        createEmlButton.setAction(new CreateEmlAction("createEml", handler));
    }

    /**
     * Chooses the button's action from the document's current portal state. Null or any unlisted
     * state gives a mark-to-publish action. MARKED_TO_PUBLISH gives an action that resets the
     * state to null, MARKED_TO_UNPUBLISH one that returns it to PUBLISHED, and PUBLISHED one that
     * marks it for unpublishing. The caption is copied from whichever action was chosen.
     */
    public void initPortalPublishButton() {
        portalPublishButton = (Button) getComponent("portalPublishButton");
        if (portalPublishButton != null) {
            // The cast assumes the item is a SimpleDoc whenever the layout contains the publish
            // button.
            final SimpleDoc item = (SimpleDoc) getItem();
            final ChangePortalPublishStateAction action;
            if (item.getPortalPublishState() == null) {
                action = new MarkToPublishAction(this);
            } else {
                switch (item.getPortalPublishState()) {
                    case MARKED_TO_PUBLISH:
                        action = new ChangePortalPublishStateAction(null, this);
                        break;
                    case MARKED_TO_UNPUBLISH:
                        action = new ChangePortalPublishStateAction(PortalPublishState.PUBLISHED, this);
                        break;
                    case PUBLISHED:
                        action = new ChangePortalPublishStateAction(PortalPublishState.MARKED_TO_UNPUBLISH, this);
                        break;
                    default:
                        action = new MarkToPublishAction(this);
                        break;
                }
            }
            portalPublishButton.setAction(action);
            portalPublishButton.setCaption(action.getCaption());
        }
    }

    /**
     * Fills the header label through the "portalStateLabel" message with a state text and a
     * formatted date. A recorded publish error takes precedence over the plain state. Nothing
     * happens unless both the label and its separator exist in the layout.
     */
    public void initPortalPublishStateLabel() {
       Label portalPublishStateLabel = (Label) getComponent("header.portalPublishStateLabel");
       Label portalPublishStateSeparator = (Label) getComponent("header.portalPublishStateSeparator");
       
       if (portalPublishStateLabel != null && portalPublishStateSeparator != null) {
            final SimpleDoc item = (SimpleDoc) getItem();
            if (null != item.getPortalPublishState()) {
                String portalPublishStateLabelValue;
               // Error branch: the date is the moment the last publication error appeared. If the
               // service returns no date, null is passed to the message as the date argument.
               if (!StringUtils.isEmpty(item.getPortalPublishErrorDescription())) {
                   Date lastErrorDescriptionDateAppear =
                           portalIntegrationService.getLastPublicationErrorDescriptionAppear(item);
                   String lastErrorDescriptionDateAppearString = null;
                   if (null != lastErrorDescriptionDateAppear) {
                       lastErrorDescriptionDateAppearString =
                               new SimpleDateFormat(getMessage("dateTimeFormat"))
                                       .format(lastErrorDescriptionDateAppear);
                   }
                   // The error text depends on what was pending: a failed publish, a failed
                   // unpublish, or a generic error for any other state such as PUBLISHED.
                   if (PortalPublishState.MARKED_TO_PUBLISH == item.getPortalPublishState()) {
                       portalPublishStateLabelValue =
                                formatMessage(
                                        "portalStateLabel",
                                        getMessage("portalDoPublishError"),
                                        lastErrorDescriptionDateAppearString);
                   } else if (PortalPublishState.MARKED_TO_UNPUBLISH == item.getPortalPublishState()) {
                       portalPublishStateLabelValue =
                                formatMessage(
                                        "portalStateLabel",
                                        getMessage("portalDoUnPublishError"),
                                        lastErrorDescriptionDateAppearString);
                   } else {
                       portalPublishStateLabelValue =
                                formatMessage(
                                        "portalStateLabel",
                                        getMessage("hasPortalPublishError"),
                                        lastErrorDescriptionDateAppearString);
                   }
               } else {
                   // No error recorded: the localized name of the state enum is shown together
                   // with the date of the last publication state change.
                   Date lastPublishDateChange =  portalIntegrationService.getLastPublicationStateChangeDate(item);
                   String lastPublishDateChangeString = null;
                   if (null != lastPublishDateChange) {
                       lastPublishDateChangeString =
                               new SimpleDateFormat(getMessage("dateTimeFormat")).format(lastPublishDateChange);
                   }
                   portalPublishStateLabelValue =
                                formatMessage(
                                        "portalStateLabel",
                                        messages.getMessage(item.getPortalPublishState()),
                                        lastPublishDateChangeString);
               }

               portalPublishStateLabel.setValue(portalPublishStateLabelValue);
               // The separator is set only together with a label value, and both are cleared when
               // the document has no portal state.
               portalPublishStateSeparator.setValue("|");
           }  else {
               portalPublishStateLabel.setValue(null);
               portalPublishStateSeparator.setValue(null);
           }
       }
    }

    @Override
    protected boolean isNewItem(T item) {
        // PersistenceHelper.isNew alone would report false for an item saved before the screen
        // opened, so the justCreated parameter is also accepted as meaning new.
        return PersistenceHelper.isNew(item) || justCreated;
    }

    @Override
    protected void postInit() {
        // The flag is captured before super.postInit runs, so the decision uses the value it had
        // on entry. The contractor lock is then reapplied only when postInit runs as part of a
        // commit.
        final boolean updateFieldsState = inAfterCommitEvent;
        super.postInit();

        initArchiveCaptionInHeader();

        if (updateFieldsState) {
            updateFieldsState();
        }
    }

    @Override
    public void setItem(Entity item) {
        // The base setItem runs first so that getItem() returns the new item in every step below.
        super.setItem(item);

        final T doc = getItem();
        initEmlButton(doc);

        initPortalPublishButton();

        // The header label is refreshed only when integration is enabled and the document is a
        // SimpleDoc with a state. Otherwise the label is left as it is, not cleared.
        if (portalIntegrationService.getIntegrationEnabled()
                && doc instanceof SimpleDoc
                && ((SimpleDoc) doc).getPortalPublishState() != null) {
            initPortalPublishStateLabel();
        }

        // When the theme field is read-only, no component gets initial focus.
        if (theme != null && !theme.isEditable()) {
            setFocusComponent(null);
        }

        initPackageDocFieldVisible(doc);

        // Reapplies the contractor lock for documents inside a package document, after the base
        // setItem has bound the fields.
        updateFieldsState();
        initEdmResponseSignatureSignDecisionStatus();
    }

    /**
     * Shows the response-signature decision only while the document's process is in a
     * ResponseSigning state. In any other case a null decision is passed on, which hides the
     * label.
     */
    protected void initEdmResponseSignatureSignDecisionStatus() {
        final Doc doc = (Doc) getItem();
        Label edmResponseSignatureSignDecisionStatusLabel =
                (Label) getComponent("edmResponseSignatureSignDecisionStatusLabel");

        if (edmResponseSignatureSignDecisionStatusLabel != null) {
            Boolean edmResponseSignatureSignDecision = null;

            // Process variables are read only when a process is attached and running (it has a
            // jBPM id) and the card's state list includes ResponseSigning.
            if (doc.getProc() != null && doc.getJbpmProcessId() != null
                    && isCardInOneOfEdmSendingStates(doc, "ResponseSigning")) {
                edmResponseSignatureSignDecision =
                        (Boolean) wfService.getProcessVariables(doc).get("edmResponseSignatureSignDecision");
            }

            showEdmResponseSignatureSignDecisionStatus(edmResponseSignatureSignDecision);
        }
    }

    /**
     * A card state may hold several parallel states separated by commas. Each trimmed part matches
     * a wanted state either exactly or by ending with an underscore followed by it. For example,
     * "Registration, Edm_ResponseSigning" splits into "Registration" and "Edm_ResponseSigning",
     * and the second ends with "_ResponseSigning", so the call returns true. "XResponseSigning"
     * would not match. A blank state always gives false.
     */
    protected boolean isCardInOneOfEdmSendingStates(TsCard card, String... states) {
        if (StringUtils.isNotBlank(card.getState())) {
            Iterable<String> parallelStates = Splitter.on(",").trimResults().split(card.getState());
            for (String parallelState : parallelStates) {
                for (String state : states) {
                    if (state.equals(parallelState)
                            || StringUtils.endsWith(parallelState, "_" + state)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A contractor cannot be changed on a document that belongs to a package document. Nothing in
     * this method makes the field editable again when there is no package document.
     */
    protected void updateFieldsState() {
        final Doc doc = (Doc) getItem();

        if (doc.getPackageDoc() != null) {
            PickerField contractor = (PickerField) getComponent("contractor");
            if (contractor != null) {
                contractor.setEditable(false);
            }
        }
    }

    /**
     * The picker and its label are shown only for documents that belong to a package document.
     * Both components must exist, or nothing is changed.
     */
    protected void initPackageDocFieldVisible(T doc) {
        PickerField packageDoc = (PickerField) getComponent("packageDoc");
        Label packageDocLabel = (Label) getComponent("packageDocLabel");

        if (packageDoc != null && packageDocLabel != null) {
            boolean isPackageDocVisible = doc.getPackageDoc() != null;
            packageDoc.setVisible(isPackageDocVisible);
            packageDocLabel.setVisible(isPackageDocVisible);

            // The open action is removed only when it is present, so repeated setItem calls do not
            // fail.
            if (!packageDocFieldWithOpenButton && packageDoc.getAction("open") != null) {
                packageDoc.removeAction("open");
            }
        }
    }

    /**
     * Besides the base rule, the registration button is also shown when the document's package
     * document is itself in the Registration state, or when that package's running process lists
     * Registration among its system process states.
     */
    @Override
    protected boolean isInitRegistrationButton() {
        if (super.isInitRegistrationButton()) {
            return true;
        }

        Doc doc = (Doc) getItem();
        if (doc.getPackageDoc() != null) {
            return WfUtils.isCardInState(doc.getPackageDoc(), "Registration")
                    || (doc.getPackageDoc().getJbpmProcessId() != null
                           && isSystemProcessState(doc.getPackageDoc(), "Registration"));
        }

        return false;
    }

    /**
     * Reads the "systemProcessStates" set from the card's process variables. It returns false when
     * there is no running process or the variable is absent.
     */
    protected boolean isSystemProcessState(Card card, String state) {
        if (card.getJbpmProcessId() != null) {
            Set<String> systemProcessStates =
                    (Set<String>) wfService.getProcessVariables(card).get("systemProcessStates");
            if (systemProcessStates != null) {
                return systemProcessStates.contains(state);
            }
        }

        return false;
    }

    /**
     * For unregistered documents the main archive header and its container are always hidden. If
     * the document is archived, the second archive header is shown only when an office file state
     * is known, and its label shows that state.
     */
    @Override
    protected void initDocHeader(Doc doc) {
        super.initDocHeader(doc);

        if (!doc.getRegistered()) {
            Component archiveHeader = getComponentNN("header.archiveHeader");
            archiveHeader.setVisible(false);
            archiveHeader.getParent().setVisible(false);

            if (BooleanUtils.isTrue(((Doc) getItem()).getIsArchivedDoc())) {
                OfficeFileState officeFileState = getOfficeFileState();

                Component archiveHeader2 = getComponentNN("header.archiveHeader2");
                archiveHeader2.setVisible(officeFileState != null);
                archiveHeader2.getParent().setVisible(officeFileState != null);

                ((Label)getComponentNN("header.archiveHeader2.archiveLabel2")).setValue(officeFileState);
            }
        }
    }

    /**
     * Passes changes of the office document kind and of the contractor to their own handlers;
     * other properties are handled only by the base class.
     */
    @Override
    protected void cardPropertyChanged(String property, Object prevValue, Object value) {
        super.cardPropertyChanged(property, prevValue, value);
        if ("docOfficeDocKind".equals(property))
            onDocOfficeDocKindChanged((DocOfficeDocKind)prevValue, (DocOfficeDocKind) value);
        else if ("contractor".equals(property))
            onContractorChanged((Contractor) prevValue, (Contractor) value);
    }

    /**
     * Empty hook that subclasses can override to react to a new contractor.
     */
    protected void onContractorChanged(Contractor prevValue, Contractor value) {
    }

    /**
     * Templates are skipped. For real documents the EML button is recomputed, envelope printing is
     * shown only for outgoing documents, and the letter print action follows the same rule when
     * the document kind is the default letter kind.
     */
    protected void onDocOfficeDocKindChanged(DocOfficeDocKind prevValue, DocOfficeDocKind value) {
        if (!getAccessData().getTemplate()) {
            initEmlButton((Doc)getItem());

            if (DocOfficeDocKind.OUTCOME.equals(value)) {
                setPrintEnvelopeActionsVisible(true);
                if (((Doc) getItem()).getDocKind()
                        .equals(defaultEntityConfig.getDefaultLetterDocKind()))
                    setVisiblePrintLetterAction(true);
            } else {
                setPrintEnvelopeActionsVisible(false);
                if (((Doc) getItem()).getDocKind()
                        .equals(defaultEntityConfig.getDefaultLetterDocKind()))
                    setVisiblePrintLetterAction(false);
            }
        }
    }

    protected void setVisiblePrintLetterAction(boolean visible) {
        // The action id is derived from the localized "printLetter" caption: lowercased, trimmed,
        // transliterated, with spaces turned into underscores. If no action has that id, nothing
        // changes.
        Action printLetterAction = printButton.getAction(WfUtils.Translit.toTranslit(getMessage("printLetter").toLowerCase().trim()).replace(" ", "_"));
        if (printLetterAction != null) {
            printLetterAction.setVisible(visible);
        }
    }

    /**
     * The EML button is shown only for a current (not version) non-template outgoing document
     * whose document kind shows the sender field. If several field entries are named "sender", the
     * last one decides.
     */
    protected void initEmlButton(Doc doc) {
        boolean senderFieldIsVisible = false;
        for (FieldInfo fieldInfo : ((Doc) getItem()).getDocKind().getFields()) {
            if ("sender".equals(fieldInfo.getName()))
                senderFieldIsVisible = fieldInfo.getVisible();
        }
        final boolean visibleEml = getAccessData().getNotVersion()
                && !doc.getTemplate()
                && DocOfficeDocKind.OUTCOME.equals(doc.getDocOfficeDocKind())
                && senderFieldIsVisible;
        if (createEmlButton != null) {
            createEmlButton.setVisible(visibleEml);
        }
    }

    @Override
    protected void applyAccessData() {
        super.applyAccessData();

        // Read once so that the archive read-only rule below can combine it with the archive
        // access token.
        boolean globalEditable = getAccessData().getGlobalEditable();
        
        if (createSubCardButton != null)
            createSubCardButton.setVisible(getAccessData().getCreateSubDocEnabled());

        Component portalAction = getComponent("portalAction");
        if (portalAction != null) {
            portalAction.setVisible(getAccessData().getPortalPublishButtonVisible());
        }

        Component portalAuthorBox = getComponent("header.portalAuthorBox");
        if (portalAuthorBox != null) {
            portalAuthorBox.setVisible(getAccessData().getPortalAuthorVisible());
            portalAuthorBox.getParent().setVisible(getAccessData().getPortalAuthorVisible());
        }

        // When the document is not globally editable and the archive grants only read access, the
        // comment frame is disabled and the process and transfer-log frames become read-only.
        if (!globalEditable
                && getAccessData().checkArchiveConstraints()
                            == ArchiveService.AccessToken.READ_ONLY) {
            CardCommentFrame cardCommentFrame =
                    (CardCommentFrame) ThesisWindowsHelper.getFrameById(this, "cardCommentFrame");
            if (cardCommentFrame != null) {
                cardCommentFrame.setEnabled(false);
            }

            cardProcFrame.setEditable(false);
            docTransferLogFrame.setEditable(false);
        }

        // With super access to the archive, the process frame is still locked, while the transfer
        // log stays as the base class left it.
        if (getAccessData().checkArchiveConstraints()
                == ArchiveService.AccessToken.SUPER_ACCESS) {
            cardProcFrame.setEditable(false);
        }

        setEdmDocumentFieldsEditable();
    }

    /**
     * Only when access data allows it, each listed EDM field that exists, is editable in kind and
     * is visible becomes editable. Missing ids fail the instanceof test and are skipped.
     */
    protected void setEdmDocumentFieldsEditable() {
        if (getAccessData().isEdmDocumentFieldsEditable()) {
            for (String edmFieldId : getEdmFieldsIds()) {
                Component component = getComponent(edmFieldId);
                if (component instanceof Component.Editable && component.isVisible()) {
                    ((Component.Editable) component).setEditable(true);
                }
            }
        }
    }

    protected List<String> getEdmFieldsIds() {
        // A fixed set of component ids, split on commas into a new mutable list on each call, so
        // callers may change the returned list.
        String edmFieldsForDeliveredDocumentIds = "parentCard,contractor,comment,organization";
        return Lists.newArrayList(edmFieldsForDeliveredDocumentIds.split(","));
    }

    @Override
    protected void adjustForTemplate(Doc doc) {
        super.adjustForTemplate(doc);

        // Templates have no meaningful date, portal origin or e-mail export, so these parts are
        // hidden for them.
        if (doc.getTemplate()) {
            date.setVisible(false);
            dateLabel.setVisible(false);
            Component fromPortalInfo = getComponent("header.fromPortalInfo");
            if (fromPortalInfo != null) {
                fromPortalInfo.setVisible(false);
                fromPortalInfo.getParent().setVisible(false);
            }
            createEmlButton.setVisible(false);
        }
    }

    @Override
    protected String getHiddenTabsConfig() {
        // Returns an empty string instead of null when the property is not configured.
        return StringUtils.defaultString(AppContext.getProperty("docflow.invisibleSimpleDocTab"));
    }

    @Override
    public void closeAndRun(String actionId, final Runnable runnable) {
        final Doc doc = (Doc) getItem();

        if (doc.getVersionOf() != null) {
            // versions are closed without saving: reset the modified flag of all datasources
            Collection<Datasource> datasources = getDsContext().getAll();
            if (datasources != null) {
                for (Datasource ds : datasources) {
                    if (ds instanceof DatasourceImplementation) {
                        ((DatasourceImplementation) ds).setModified(false);
                    }
                }
            }
        }
        // The base close logic runs after the datasource flags have been reset, so for versions it
        // sees no pending changes.
        super.closeAndRun(actionId, runnable);
    }

    @Override
    protected void postValidate(ValidationErrors errors) {
        super.postValidate(errors);

        // Templates are checked against the portal registration rules, while real documents
        // validate their transfer log instead. The package-document limit is checked in both
        // cases.
        if (((Doc) getItem()).getTemplate()) {
            validateTemplateForPortalIntegration(errors);
        } else {
            docTransferLogFrame.validate(errors);
        }

        validatePackageDoc(errors);
    }

    /**
     * Applies only to new documents placed into a package document. A stored count of 30 or more,
     * or a negative count, adds the limit warning. The warning is attached to the package-document
     * picker when it exists, otherwise to the form as a whole.
     */
    protected void validatePackageDoc(ValidationErrors errors) {
        if (isNewItem((T) (Doc)getItem()) && ((Doc) getItem()).getPackageDoc() != null) {
            Long packageDocDocumentCount = packageDocService.getDocCountInPackageDoc((((Doc) getItem()).getPackageDoc().getId()));
            if (packageDocDocumentCount >= 30L || packageDocDocumentCount < 0L) {
                String warningMsg = formatMessage("packageDocDocumentCountLimitExceededWarning", 30L);
                PickerField packageDoc = (PickerField) getComponent("packageDoc");
                if (packageDoc != null)
                    errors.add(packageDoc, warningMsg);
                else
                    errors.add(warningMsg);
            }
        }
    }

    protected void validateTemplateForPortalIntegration(ValidationErrors errors) {
        // Checks run only when this template is the configured portal registration template and
        // integration is enabled. The template must have a Registration process, and that
        // process's Secretary role must have a user, or an error message is added.
        SimpleDoc registrationTemplate = portalIntegrationConfig.getRegistrationTemplate();
        if (null != registrationTemplate
                && registrationTemplate.equals(getItem())
                && portalIntegrationService.getIntegrationEnabled()) {
            String messageInfo = null;
            if (isTemplateHasRegistrationProc((Doc) getItem())) {
                if (!isTemplateHasRegProcWithSecretary((Doc) getItem())) {
                    messageInfo = getMessage("templateIsDeniedForPortalIntegrationRegProcSecretaryIsNull");
                }
            } else {
                messageInfo = getMessage("templateIsDeniedForPortalIntegrationRegProcIsNull");
            }
            if (null != messageInfo) {
                errors.add(messageInfo);
            }
        }
    }

    /**
     * Returns true as soon as any attached process has the jBPM key "Registration"; a null
     * template gives false.
     */
    protected boolean isTemplateHasRegistrationProc(Doc templateDoc) {
        if (null == templateDoc) {
            return false;
        }
        for (CardProc cardProc : templateDoc.getProcs()) {
            if ("Registration".equals(cardProc.getProc().getJbpmProcessKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Roles outside the Registration process are skipped. The first Registration role with code
     * "Secretary" decides the result and stops the loop. For example, with roles
     * Registration/Initiator, Registration/Secretary with no user and Registration/Secretary with
     * a user, the loop stops at the second role and returns false. Registration roles of other
     * codes only mark that the process exists.
     */
    protected boolean isTemplateHasRegProcWithSecretary(Doc templateDoc) {
        if (null == templateDoc) {
            return false;
        }
        boolean templateHasRegistrationProc = false;
        boolean registrationProcHasAssignedSecretaryUser = false;
        for (CardRole cardRole : templateDoc.getRoles()) {
            if (!"Registration".equals(cardRole.getProcRole().getProc().getJbpmProcessKey())) {
                continue;
            }
            templateHasRegistrationProc = true;
            if (!"Secretary".equals(cardRole.getCode())) {
                continue;
            }
            if (null != cardRole.getUser()) {
                registrationProcHasAssignedSecretaryUser = true;
            }
            break;
        }

        return templateHasRegistrationProc && registrationProcHasAssignedSecretaryUser;
    }

    /**
     * The main archive header is shown only for archived, registered documents with a known office
     * file state, and its label then shows that state. In every other case it is hidden.
     */
    protected void initArchiveCaptionInHeader() {
        Component archiveHeader = getComponentNN("header.archiveHeader");

        if (BooleanUtils.isTrue(((Doc) getItem()).getIsArchivedDoc())) {
            OfficeFileState officeFileState = getOfficeFileState();

            boolean showHeader =
                    officeFileState != null
                            && BooleanUtils.isTrue(((Doc) getItem()).getRegistered());
            archiveHeader.setVisible(showHeader);
            if (showHeader) {
                ((Label) getComponentNN("header.archiveHeader.archiveLabel")).setValue(officeFileState);
            }
        } else {
            archiveHeader.setVisible(false);
        }
    }

    @Override
    protected void initPrintActions(Doc doc) {
        // The flag keeps print actions from being added twice when this method is called again.
        if (!printActionsAlreadyInited) {
            addPrintDocActions();

            // For SimpleDoc items, the letter print action is shown for every document kind except
            // the default letter kind. For that kind it is shown only for outgoing documents.
            if (doc instanceof SimpleDoc) {
                if (doc.getDocKind().equals(
                        defaultEntityConfig.getDefaultLetterDocKind())) {
                    if (DocOfficeDocKind.OUTCOME.equals(doc.getDocOfficeDocKind()))
                        setVisiblePrintLetterAction(true);
                    else
                        setVisiblePrintLetterAction(false);
                } else {
                    setVisiblePrintLetterAction(true);
                }
            }
            printActionsAlreadyInited = true;
        }
    }

    @Override
    protected boolean isDocOfficeFunctionalityEnabled() {
        return true;
    }

    protected void initContractorField(boolean contractorsFromSubscriberEdm) {
        // getComponentNN means the screen must contain a contractor field. Lookup parameters are
        // passed only when the EDM flag is set, otherwise null.
        final LookupPickerField contractorField = (LookupPickerField) getComponentNN("contractor");

        Map<String, Object> lookupScreenParams = null;
        if (contractorsFromSubscriberEdm) {
            lookupScreenParams = Maps.newHashMap();
            ThesisScreenParameters.CONTRACTORS_FROM_SUBSCRIBER_EDM.set(lookupScreenParams, true);
        }

        contractorLookupTools.initField(contractorField, lookupScreenParams);
    }

    /**
     * True shows the Sign caption, false shows the Refuse caption, and null hides the label
     * without changing its text.
     */
    protected void showEdmResponseSignatureSignDecisionStatus(Boolean edmResponseSignatureSignDecision) {
        Label edmResponseSignatureSignDecisionStatusLabel =
                (Label) getComponent("edmResponseSignatureSignDecisionStatusLabel");
        if (edmResponseSignatureSignDecisionStatusLabel != null) {
            boolean isStatusVisible = edmResponseSignatureSignDecision != null;
            if (isStatusVisible) {
                String statusCaption;

                if (BooleanUtils.isTrue(edmResponseSignatureSignDecision)) {
                    statusCaption = getMessage("edmResponseSignatureSignDecisionStatus.Sign");
                } else {
                    statusCaption = getMessage("edmResponseSignatureSignDecisionStatus.Refuse");
                }

                edmResponseSignatureSignDecisionStatusLabel.setValue(statusCaption);
            }

            edmResponseSignatureSignDecisionStatusLabel.setVisible(isStatusVisible);
        }
    }

    /**
     * Method is called before datasources are initialized (in {@link #init}) and can be used to modify this datasources parameters to correctly load data
     */
    protected void initContractorsDsParam(Map<String, Object> params) {
        // The flag is only ever added here, never cleared, so a value already present in params
        // stays in place.
        if (useContractorsFromSubscriberEdm(params)) {
            ThesisScreenParameters.CONTRACTORS_FROM_SUBSCRIBER_EDM.set(params, true);
        }
    }

    protected boolean useContractorsFromSubscriberEdm(Map<String, Object> params) {
        // Default is false; subclasses override it to load contractors from the subscriber EDM.
        return false;
    }

    /**
     * Recalculates the VAT amount whenever the amount, the rate or the inclusive flag changes. A
     * rate above 100 is capped at 100 and written back. The formula is amount × rate ÷ (100 + rate
     * when VAT is inclusive, else 100), kept to 2 decimals and rounded half-down. Example: amount
     * 120 at rate 20 gives 2400 ÷ 120 = 20.00 when inclusive and 2400 ÷ 100 = 24.00 otherwise. A
     * missing amount or rate sets the VAT amount to null.
     */
    protected void createVatCalculationListener() {
        cardDs.addItemPropertyChangeListener(e -> {
            final String property = e.getProperty();
            if ("amount".equals(property) || "vatRate".equals(property) || "vatInclusive".equals(property)) {
                final Doc doc = (Doc) getItem();

                BigDecimal vatAmount = null;

                BigDecimal vatRate = doc.getVatRate();

                if (vatRate != null && vatRate.compareTo(BigDecimal.valueOf(100)) > 0) {
                    vatRate = BigDecimal.valueOf(100);
                    doc.setVatRate(vatRate);
                }

                BigDecimal amount = doc.getAmount();

                if (amount != null && vatRate != null) {
                    vatAmount = amount
                            .multiply(vatRate)
                            .divide(BigDecimal.valueOf(100)
                                    .add(BooleanUtils.isTrue(doc.getVatInclusive()) ? vatRate : BigDecimal.ZERO),
                                    2, BigDecimal.ROUND_HALF_DOWN);

                }
                doc.setVatAmount(vatAmount);
            }
        });
    }

    @Override
    protected void parentCardChange(Card parentCard, final Doc doc) {
        // The base handling runs first, then the contractor may be copied from the new parent.
        super.parentCardChange(parentCard, doc);

        onParentCardChanged(parentCard);
    }

    protected void onParentCardChanged(Card parentCard) {
        // Copies the parent's contractor only when the contractor field is visible, the parent is
        // a Doc with a contractor, and this document is not in a package document, where the
        // contractor is locked.
        if (getComponentNN("contractor").isVisible()
                && parentCard instanceof Doc
                && ((Doc) parentCard).getContractor() != null
                && ((Doc) getItem()).getPackageDoc() == null) {
            ((Doc) getItem()).setContractor(((Doc) parentCard).getContractor());
        }
    }

    protected Currency getDefaultCurrency() {
        // Reads the default currency from the cached configuration on each call, not from a field.
        return configuration.getConfigCached(DefaultEntityConfig.class).getCurrencyDefault();
    }
}
