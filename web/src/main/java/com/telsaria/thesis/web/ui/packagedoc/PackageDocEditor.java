/*
 * Drives the editor screen for package documents and their subtypes. init registers property
 * listeners on the card datasource and a listener on the attached-documents datasource, then sets
 * up the contractor lookup. VAT is recalculated whenever amount, rate or the inclusive flag
 * changes, and the contractor INN/KPP fields follow contractor changes. setItem caches the user's
 * workflow assignments and the EdmSendingImprovement process-state flag before calling
 * updateFieldsState, which reads both to decide whether the contractor can be edited.
 * applyAccessData layers package-specific editability on top of the base access rules.
 */
package com.telsaria.thesis.web.ui.packagedoc;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.gui.processaction.DefaultCardAccessData;
import com.telsaria.thesis.gui.processaction.doc.PackageDocAccessData;
import com.telsaria.thesis.web.ui.basicdoc.editor.AbstractDocEditor;
import com.telsaria.thesis.web.ui.common.ParentCardLookupHandler;
import com.telsaria.thesis.web.ui.packagedoc.common.PackageDocDocsFrame;
import com.telsaria.thesis.web.ui.tools.ContractorLookupTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The type parameter lets subtypes of PackageDoc reuse this editor, and getAccessData narrows the
 * base access data to PackageDocAccessData.
 */
public class PackageDocEditor<T extends PackageDoc> extends AbstractDocEditor<T> {

    @Inject
    protected PickerField contractor;

    @Inject
    protected PackageDocDocsFrame cardDocsFrame;

    @Inject
    protected TextField contractorInn;

    @Inject
    protected TextField contractorKpp;

    @Inject
    protected CheckBox locked;

    @Inject
    protected ContractorLookupTools contractorLookupTools;

    /**
     * Filled in setItem from the workflow service; a non-empty set is what isCardAssignmentToUser
     * treats as the user having an assignment on this card.
     */
    protected Set<AssignmentInfo> assignmentInfos;
    /**
     * Cached once in setItem from the process's systemProcessStates variable, so updateFieldsState
     * does not query the workflow on every call.
     */
    protected boolean isEdmSendingImprovementProcessState;

    @Override
    protected DefaultCardAccessData createAccessData() {
        // The prototype bean is created by name with the screen parameters, and getAccessData
        // casts it back, so that bean must be a PackageDocAccessData.
        return (DefaultCardAccessData) AppBeans.getPrototype("thesis_packageDocAccessData", new Object[]{getContext().getParams()});
    }

    @Override
    protected PackageDocAccessData<T> getAccessData() {
        return (PackageDocAccessData<T>)accessData;
    }

    @Override
    public void init(Map<String, Object> params) {
        // The base init runs first so that datasources and components exist before the listeners
        // below are attached to them.
        super.init(params);

        createVatCalculationListener();
        createDocsListener();
        createDocsFrameListener();
        createContractorDetailsListener();

        initContractorField();
    }

    @Override
    protected void applyAccessData() {
        // Runs after the base rules, so the locked flag and EDM field settings here override
        // whatever the base class applied.
        super.applyAccessData();
        setOriginalDocFieldsEditable();
        setEdmDocumentFieldsEditable();
    }

    protected void setOriginalDocFieldsEditable() {
        locked.setEditable(getAccessData().isLockedFieldEditable());
    }

    @Nullable
    protected String loadKppValue(PackageDoc packageDoc) {
        if (packageDoc.getContractor() instanceof Company) {
            LoadContext<Company> lc = new LoadContext<>(Company.class).setId(packageDoc.getContractor().getId());
            lc.setView(new View(Company.class)
                    .addProperty("kpp"));
            Company company = dataService.load(lc);
            return company != null ? company.getKpp() : null;
        }
        return null;
    }

    @Override
    protected void initDocHeader(Doc doc) {
        super.initDocHeader(doc);

        // The caption info box in the header is shown only for registered documents.
        if (!doc.getRegistered())  {
            setHeaderComponentVisible("header.captionInfoBox", false);
        }
    }

    protected void initContractorDetails() {
        // Always queries the database for the KPP rather than reading it from the loaded
        // contractor.
        contractorKpp.setValue(loadKppValue((PackageDoc) getItem()));
    }

    protected void updateContractorDetails() {
        // With no item or no contractor, both detail fields are cleared so stale values from a
        // previous contractor do not remain.
        if (getItem() != null && ((PackageDoc) getItem()).getContractor() != null) {
            contractorInn.setValue(((PackageDoc) getItem()).getContractor().getInn());
            contractorKpp.setValue(getOrLoadKppPropertyValue(((PackageDoc) getItem()).getContractor()));
        } else {
            contractorInn.setValue(null);
            contractorKpp.setValue(null);
        }
    }

    @Nullable
    protected String getOrLoadKppPropertyValue(Contractor contractor) {
        String kppValue = null;
        if (contractor instanceof Company) {
            Company companyContractor = (Company) ((PackageDoc) getItem()).getContractor();
            if (TsPersistenceHelper.isPropertyAccessible(companyContractor, "kpp")) {
                kppValue = companyContractor.getKpp();
            } else {
                kppValue = loadKppValue((PackageDoc) getItem());
            }
        }
        return kppValue;
    }

    protected void createContractorDetailsListener() {
        // Only changes to the contractor property refresh the detail fields.
        cardDs.addItemPropertyChangeListener(e -> {
            if ("contractor".equals(e.getProperty())) {
                updateContractorDetails();
            }
        });
    }

    protected void createDocsFrameListener() {
        // The frame asks the editor to save; saveEntity commits only when the flag is true.
        cardDocsFrame.setListener(new PackageDocDocsFrame.PackageDocDocsFrameListener() {
            @Override
            public void saveCard(boolean save) {
                PackageDocEditor.this.saveEntity(save);
            }
        });
    }

    protected void createDocsListener() {
        getDocsDs().addCollectionChangeListener(e -> {
            // The tab caption carries the document count, e.g. three documents give the message
            // text followed by " (3)", and an empty list adds no suffix. updateFieldsState follows
            // because contractor editability depends on that count.
            tabsheet.getTab("cardDocsTab").setCaption(getMessage("cardDocsTab") +
                    (e.getDs().size() > 0 ? " (" + e.getDs().size() + ")" : ""));
            updateFieldsState();
        });
    }

    protected void setEdmDocumentFieldsEditable(){
        // This only ever turns editing on; it does nothing when the access data forbids it, and it
        // skips hidden or non-editable components.
        if (getAccessData().isEdmDocumentFieldsEditable()) {
            for (String edmFieldId : getEdmFieldsIds()) {
                com.telsaria.cuba.gui.components.Component component = getComponent(edmFieldId);
                if (component instanceof Component.Editable && component.isVisible()) {
                    ((Component.Editable) component).setEditable(true);
                }
            }
        }
    }

    protected List<String> getEdmFieldsIds() {
        // Component ids re-enabled when EDM document fields are editable; subclasses can override
        // the list.
        return Lists.newArrayList("parentCard", "comment", "organization");
    }

    protected void createVatCalculationListener() {
        cardDs.addItemPropertyChangeListener(e -> {
            String property = e.getProperty();
            if ("amount".equals(property)
                    || "vatRate".equals(property)
                    || "vatInclusive".equals(property)) {
                Doc doc = (Doc) getItem();

                BigDecimal vatAmount = null;
                BigDecimal vatRate = doc.getVatRate();
                // The rate is capped at 100. Writing it back fires this listener again for
                // vatRate, and that second pass finds the rate within range and does not rewrite
                // it.
                if ((vatRate != null) && (vatRate.compareTo(BigDecimal.valueOf(100)) > 0)) {
                    vatRate = BigDecimal.valueOf(100);
                    doc.setVatRate(vatRate);
                }

                BigDecimal amount = doc.getAmount();
                if (amount != null && vatRate != null) {
                    // Inclusive VAT is amount*rate/(100+rate), exclusive is amount*rate/100,
                    // rounded to 2 places half-down. Example: amount 118, rate 18 gives 18.00
                    // inclusive and 21.24 exclusive. A null amount or rate leaves the VAT amount
                    // null.
                    vatAmount = amount.multiply(vatRate).divide(BigDecimal.valueOf(100).add(
                            BooleanUtils.isTrue(doc.getVatInclusive()) ? vatRate : BigDecimal.ZERO), 2, BigDecimal.ROUND_HALF_DOWN);
                }
                doc.setVatAmount(vatAmount);
            }
        });
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);

        // These workflow lookups must come before updateFieldsState below, which reads both cached
        // values.
        assignmentInfos = wfService.getAssignmentInfos((Card) getItem());
        isEdmSendingImprovementProcessState = isSystemProcessState((Card) getItem(), "EdmSendingImprovement");
        initContractorDetails();
        // Creating from a pattern is not offered for package documents, so the button is disabled
        // and hidden.
        if (createFromPatternButton != null) {
            createFromPatternButton.setEnabled(false);
            createFromPatternButton.setVisible(false);
        }
        cardDocsFrame.postInit();
        updateFieldsState();

        initContractorDetailsFieldsVisible();
        initEdmResponseSignatureSignDecisionStatus();
    }

    @Override
    protected void postInit() {
        // The flag is read before super.postInit runs, so the decision uses its value on entry.
        boolean updateFieldsState = inAfterCommitEvent;

        super.postInit();

        if (updateFieldsState) {
            updateFieldsState();
        }
    }

    @Override
    protected ParentCardLookupHandler getParentCardLookupHandler() {
        // Never offer to clone the parent card's attachments
        return new ParentCardLookupHandler((Card) getItem(), PackageDocEditor.this) {
            @Override
            protected boolean isCloneAttachmentsDialogNeeded(List<CardAttachment> attachments) {
                return false;
            }
        };
    }

    protected void initEdmResponseSignatureSignDecisionStatus() {
        Doc doc = (Doc) getItem();
        Label edmResponseSignatureSignDecisionStatusLabel = (Label) getComponent("edmResponseSignatureSignDecisionStatusLabel");
        if (edmResponseSignatureSignDecisionStatusLabel != null) {
            Boolean edmResponseSignatureSignDecision = null;
            // The decision is read only when a process exists and the card is in a ResponseSigning
            // state; otherwise null is passed and the label is hidden.
            if (doc.getProc() != null && doc.getJbpmProcessId() != null
                    && isCardInOneOfEdmSendingStates(doc, "ResponseSigning", "ResponseSigning")) {
                edmResponseSignatureSignDecision = (Boolean) wfService.getProcessVariables(doc)
                        .get("edmResponseSignatureSignDecision");
            }
            showEdmResponseSignatureSignDecisionStatus(edmResponseSignatureSignDecision);
        }
    }

    /**
     * The card state may list parallel states separated by commas. Each trimmed part matches a
     * wanted state exactly or by the suffix "_" plus that state, e.g. "Review,
     * Edm_ResponseSigning" matches ResponseSigning. A blank state gives false.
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

    protected void showEdmResponseSignatureSignDecisionStatus(Boolean edmResponseSignatureSignDecision) {
        Label edmResponseSignatureSignDecisionStatusLabel = (Label) getComponent("edmResponseSignatureSignDecisionStatusLabel");
        if (edmResponseSignatureSignDecisionStatusLabel != null) {
            // Null hides the label, true shows the Sign caption and false shows the Refuse
            // caption.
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

    protected void initContractorField() {
        // The lookup tools configure the contractor field; no extra argument is passed to them.
        LookupPickerField contractorField = (LookupPickerField) getComponentNN("contractor");
        if (contractorField != null) {
            contractorLookupTools.initField(contractorField, null);
        }
    }

    protected void initContractorDetailsFieldsVisible() {
        LookupPickerField contractorField = (LookupPickerField) getComponent("contractor");
        // The INN/KPP labels and fields are shown only when the contractor field is visible, and
        // this method never hides them.
        if (contractorField != null && contractorField.isVisible()) {
            Label contractorInnLabelField = (Label) getComponent("contractorInnLabel");
            if (contractorInnLabelField != null) {
                contractorInnLabelField.setVisible(true);
            }
            TextField contractorInnField = (TextField) getComponent("contractorInn");
            if (contractorInnField != null) {
                contractorInnField.setVisible(true);
            }

            Label contractorKppLabelField = (Label) getComponent("contractorKppLabel");
            if (contractorKppLabelField != null) {
                contractorKppLabelField.setVisible(true);
            }
            TextField contractorKppField = (TextField) getComponent("contractorKpp");
            if (contractorKppField != null) {
                contractorKppField.setVisible(true);
            }
        }
    }

    protected CollectionDatasource getDocsDs() {
        return (CollectionDatasource) getChildDs("cardDocsDs");
    }

    /**
     * Only child datasource contexts are searched, and the first that holds the name wins; null
     * when none does.
     */
    protected Datasource getChildDs(String dsName) {
        for (DsContext dsContext : getDsContext().getChildren()) {
            if (dsContext.get(dsName) != null) {
                return dsContext.get(dsName);
            }
        }
        return null;
    }

    protected boolean isSystemProcessState(Card card, String state) {
        if (card.getJbpmProcessId() != null) {
            // Without a process, or without the systemProcessStates variable, the state is
            // reported as absent.
            Set<String> systemProcessStates = (Set<String>)wfService.getProcessVariables(card).get("systemProcessStates");
            if (systemProcessStates != null) {
                return systemProcessStates.contains(state);
            }
        }
        return false;
    }

    protected void updateFieldsState() {
        // Editable only if access data is absent or globally editable, no documents are attached,
        // and either no process has started or the card is in EdmSendingImprovement with an
        // assignment for the user; && binds tighter than || in the last clause.
        contractor.setEditable((getAccessData() == null || getAccessData().getGlobalEditable())
                && (getDocsDs().size() == 0)
                && (((PackageDoc) getItem()).getJbpmProcessId() == null || isEdmSendingImprovement() && isCardAssignmentToUser()));
    }

    protected boolean isEdmSendingImprovement() {
        return isEdmSendingImprovementProcessState;
    }

    protected boolean isCardAssignmentToUser() {
        return assignmentInfos != null && assignmentInfos.size() > 0;
    }

    @Override
    protected void initNewItem(T item) {
        super.initNewItem(item);

        // A new document gets the configured default currency unless one is already set.
        if (item.getCurrency() == null) {
            Currency currency = getDefaultCurrency();
            item.setCurrency(currency);
        }
        // The contractor is taken from the parent card only for account documents, contracts and
        // package documents, and only when none is set yet.
        if (item.getContractor() == null && item.getParentCard() != null
                && (item.getParentCard() instanceof AccountDoc || item.getParentCard() instanceof Contract
                || item.getParentCard() instanceof PackageDoc)) {
            item.setContractor(docService.findContractorByDoc(item.getParentCard().getId()));
        }
    }

    @Override
    protected String getHiddenTabsConfig() {
        // A missing property becomes an empty string rather than null.
        return StringUtils.defaultString(AppContext.getProperty("docflow.invisiblePackageDocTab"));
    }

    protected Currency getDefaultCurrency() {
        return configuration.getConfigCached(DefaultEntityConfig.class).getCurrencyDefault();
    }

    protected void saveEntity(boolean save) {
        // A false flag leaves the card uncommitted.
        if (save){
            commit();
        }
    }
}
