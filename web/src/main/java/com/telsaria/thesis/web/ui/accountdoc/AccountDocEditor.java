/*
 * Runs the edit screen for account documents on top of SimpleDocEditor, adding contractor detail
 * fields, a corrections tab counter, an acceptance frame, three reference-document pickers
 * (original, revised, correction) and extra save checks. init registers listeners on the card and
 * corrections datasources and then initializes the acceptance frame from the window's item
 * parameter. setItem fills the contractor fields, sets their visibility and gives each picker's
 * lookup screen parameters chosen by the document kind. postValidate adds errors when a picked
 * reference document's number or date differs from the values typed on the item, or when an
 * outgoing FD attachment exists and the integration service rejects the contractor. The access
 * data bean decides whether the pickers are unlocked for editing.
 */
package com.telsaria.thesis.web.ui.accountdoc;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.thesis.gui.processaction.DefaultCardAccessData;
import com.telsaria.thesis.gui.processaction.doc.AccountDocAccessData;
import com.telsaria.thesis.web.ui.legaldoc.forms.processing.AcceptanceFrame;
import com.telsaria.thesis.web.ui.simpledoc.SimpleDocEditor;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class AccountDocEditor<T extends AccountDoc> extends SimpleDocEditor<T> {

    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;
    @Inject
    protected AcceptanceFrame acceptanceFrame;
    @Inject
    protected TextField contractorInn;
    @Inject
    protected TextField contractorKpp;
    @Inject
    protected PickerField originalDoc;
    @Inject
    protected PickerField originalRevisedDoc;
    @Inject
    protected PickerField originalCorrectionDoc;

    @Override
    protected DefaultCardAccessData createAccessData() {
        // A new prototype bean is created per screen from the window parameters; getAccessData
        // later casts the stored accessData to AccountDocAccessData, so this bean must be of that
        // type.
        return (DefaultCardAccessData) AppBeans.getPrototype("thesis_accountDocAccessData",
                new Object[]{getContext().getParams()});
    }

    @SuppressWarnings("unchecked")
    @Override
    protected AccountDocAccessData<T> getAccessData() {
        return (AccountDocAccessData) accessData;
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // The listeners are attached here so that later changes to the card item and to the
        // corrections collection update the contractor fields and the tab caption.
        createVatCalculationListener();
        createCorrectionsListener();
        createContractorDetailsListener();

        // The acceptance frame gets the card passed in the ITEM parameter; fillHiddenTabs later
        // relies on the acceptance data this frame holds.
        acceptanceFrame.init((TsCard) WindowParams.ITEM.get(params), (EdmDocumentFormat) null, true);
    }


    @Override
    protected void applyAccessData() {
        super.applyAccessData();

        setOriginalDocFieldsEditable();
    }

    protected void setOriginalDocFieldsEditable() {
        // Both conditions must hold. The loop only ever unlocks fields and never locks them, and
        // it skips ids with no component (instanceof is false for null), non-editable components
        // and hidden ones.
        if (getAccessData().isOriginalDocFieldsEditable() && getAccessData().getNotVersion()) {
            for (String origDocFieldId : getOriginalDocFieldsIds()) {
                Component component = getComponent(origDocFieldId);
                if (component instanceof Component.Editable && component.isVisible())
                    ((Component.Editable) component).setEditable(true);
            }
        }
    }

    /**
     * These are the three picker ids; a subclass can override this list to change which fields
     * setOriginalDocFieldsEditable may unlock.
     */
    protected List<String> getOriginalDocFieldsIds() {
        return Lists.newArrayList("originalDoc", "originalRevisedDoc", "originalCorrectionDoc");
    }

    /**
     * Covers the label, picker, number and date components of all three reference groups;
     * adjustForTemplate hides every one of them on templates.
     */
    protected List<String> getOriginalDocAllComponentsIds() {
        return Lists.newArrayList("originalCorrectionDocLabel", "originalCorrectionDoc", "originalCorrectionDocNoLabel", "originalCorrectionDocNo", "originalCorrectionDocDateLabel", "originalCorrectionDocDate",
                "originalDocLabel", "originalDoc", "originalDocNoLabel", "originalDocNo", "originalDocDateLabel", "originalDocDate",
                "originalRevisedDocLabel", "originalRevisedDoc", "originalRevisedDocNoLabel", "originalRevisedDocNo", "originalRevisedDocDateLabel", "originalRevisedDocDate");
    }

    /**
     * Only child contexts are searched, not the screen's own context, and the first child that
     * holds the name wins; null means no child has it.
     */
    protected Datasource getChildDs(String dsName) {
        for (DsContext dsContext : getDsContext().getChildren()) {
            if (dsContext.get(dsName) != null)
                return dsContext.get(dsName);
        }
        return null;
    }

    protected CollectionDatasource getCollectionsDs() {
        // A child context must supply cardCorrectionsDs, otherwise createCorrectionsListener calls
        // a method on null and throws NullPointerException during init.
        return (CollectionDatasource) getChildDs("cardCorrectionsDs");
    }

    protected void createCorrectionsListener() {
        getCollectionsDs().addCollectionChangeListener(e -> {
            TabSheet.Tab tab = tabsheet.getTab("docCorrectionsTab");
            if (tab != null)
                tab.setCaption(getMessage("docCorrectionsTab") + (e.getDs().size() > 0 ? " (" + e.getDs().size() + ")" : ""));

        });
    }

    @Override
    protected void adjustForTemplate(Doc doc) {
        super.adjustForTemplate(doc);
        // Only templates are affected; for other documents visibility is left as the layout set
        // it, and components missing from the screen are skipped.
        if (doc.getTemplate()) {
            for (String componentId : getOriginalDocAllComponentsIds()) {
                Component component = getComponent(componentId);
                if (component != null)
                    component.setVisible(false);
            }
        }
    }

    @Nullable
    protected String loadKppValue(AccountDoc accountDoc) {
        // Only Company contractors have kpp, so every other contractor type, and a missing
        // contractor, yields null. The load uses a view holding just kpp, and null is returned if
        // no company is found.
        if (accountDoc.getContractor() instanceof Company) {
            LoadContext<Company> lc = new LoadContext<>(Company.class).setId(accountDoc.getContractor().getId())
                    .setView(new View(Company.class).addProperty("kpp"));
            Company company = dataService.load(lc);
            return company != null ? company.getKpp() : null;
        }
        return null;
    }

    protected void createContractorDetailsListener() {
        // A contractor change recomputes both the contractorInn and contractorKpp fields, while a
        // change of the whole item below refreshes only contractorKpp through a database load.
        cardDs.addItemPropertyChangeListener(e -> {
            if ("contractor".equals(e.getProperty())) {
                updateContractorDetails();
            }
        });

        cardDs.addItemChangeListener(e -> {
            initContractorDetails();
        });
    }

    protected void initContractorDetails() {
        contractorKpp.setValue(loadKppValue(getItem()));
    }

    protected void updateContractorDetails() {
        // When there is no contractor, both fields are cleared so that values from a previous
        // contractor do not remain on screen.
        if (getItem() != null & getItem().getContractor() != null) {
            contractorInn.setValue(getItem().getContractor().getInn());
            contractorKpp.setValue(getOrLoadKppPropertyValue(getItem().getContractor()));
        } else {
            contractorInn.setValue(null);
            contractorKpp.setValue(null);
        }
    }

    @Nullable
    protected String getOrLoadKppPropertyValue(Contractor contractor) {
        String kppValue = null;
        if (contractor instanceof Company) {
            Company companyContractor = (Company) getItem().getContractor();
            // If kpp is already loaded on the contractor instance it is read directly and the
            // database is skipped; otherwise loadKppValue fetches it.
            if (TsPersistenceHelper.isPropertyAccessible(companyContractor, "kpp"))
                kppValue = companyContractor.getKpp();
             else
                kppValue = loadKppValue(getItem());
        }

        return kppValue;
    }

    @Override
    protected void fillHiddenTabs() {
        super.fillHiddenTabs();

        // The legal docflow tab is removed when the acceptance frame has no data; otherwise it is
        // registered in hiddenTabs under its localized caption.
        if (acceptanceFrame.getAcceptanceData() == null) {
            removeTabIfExist(tabsheet, "legalDocflowDataTab");
        } else {
            hiddenTabs.put("legalDocflowDataTab", getMessage("legalDocflowDataTab"));
        }
    }

    @Override
    protected void initNewItem(T item) {
        super.initNewItem(item);

        // The default currency is applied only when the new item has none, so a currency preset by
        // the caller is kept.
        if (item.getCurrency() == null) {
            Currency currency = getDefaultCurrency();
            item.setCurrency(currency);
        }

        // A contractor is taken from the parent card only when none is set and the parent is an
        // AccountDoc, Contract or PackageDoc; other parent types leave it empty.
        if (item.getContractor() == null && item.getParentCard() != null)
            if (item.getParentCard() instanceof AccountDoc || item.getParentCard() instanceof Contract || item.getParentCard() instanceof PackageDoc)
                item.setContractor(docService.findContractorByDoc(item.getParentCard().getId()));
    }

    @Override
    protected void postValidate(ValidationErrors errors) {
        super.postValidate(errors);

        // The contractor check runs only when outgoingFDAttachmentExists finds a stored outgoing
        // FD attachment for this card. The three reference checks run for every save, and each
        // failure adds its own error on its own field.
        if (outgoingFDAttachmentExists(getItem()) && !validateFormalizedDocumentContractor())
            errors.add(getComponent("contractor"), getMessage("AccountDocEditor.fdContractorValidationFailed"));
        if (!validateOriginalDocument()) {
            errors.add(getComponent("originalDoc"), getMessage("AccountDocEditor.originalDocValidationFailed"));
        }
        if (!validateOriginalRevisedDocument()) {
            errors.add(getComponent("originalRevisedDoc"), getMessage("AccountDocEditor.originalRevisedDocValidationFailed"));
        }
        if (!validateOriginalCorrectionDocument()) {
            errors.add(getComponent("originalCorrectionDoc"), getMessage("AccountDocEditor.originalCorrectionDocValidationFailed"));
        }
    }

    protected boolean validateOriginalDocument() {
        if (getItem() != null && getItem().getOriginalDoc() != null) {
            // For inbound EDM documents the reference's outcome number and date are compared,
            // otherwise its own number and date. Example: if the picked document has number "15",
            // originalDocNo must be exactly "15" and originalDocDate must be an equal Date,
            // meaning the same millisecond. A blank number or null date fails, and no picked
            // document passes.
            String selDocNo = getItem().getEdmInbound() ? getItem().getOriginalDoc().getOutcomeNo() : getItem().getOriginalDoc().getNumber();
            Date selDocDate = getItem().getEdmInbound() ? getItem().getOriginalDoc().getOutcomeDate() : getItem().getOriginalDoc().getDate();

            if (StringUtils.isBlank(getItem().getOriginalDocNo()) || getItem().getOriginalDocDate() == null
                    || !getItem().getOriginalDocNo().equals(selDocNo) || !getItem().getOriginalDocDate().equals(selDocDate))
                return false;
        }

        return true;
    }

    /**
     * The same matching rule as validateOriginalDocument, applied to the revised-document picker
     * and its number and date fields.
     */
    protected boolean validateOriginalRevisedDocument() {
        if (getItem() != null && getItem().getOriginalRevisedDoc() != null) {
            String selDocNo = getItem().getEdmInbound() ? getItem().getOriginalRevisedDoc().getOutcomeNo() : getItem().getOriginalRevisedDoc().getNumber();
            Date selDocDate = getItem().getEdmInbound() ? getItem().getOriginalRevisedDoc().getOutcomeDate() : getItem().getOriginalRevisedDoc().getDate();

            if (StringUtils.isBlank(getItem().getOriginalRevisedDocNo()) || getItem().getOriginalRevisedDocDate() == null
                    || !getItem().getOriginalRevisedDocNo().equals(selDocNo) || !getItem().getOriginalRevisedDocDate().equals(selDocDate))
                return false;
        }

        return true;
    }

    /**
     * The same matching rule again, applied to the correction-document picker and its number and
     * date fields.
     */
    protected boolean validateOriginalCorrectionDocument() {
        if (getItem() != null && getItem().getOriginalCorrectionDoc() != null) {
            String selDocNo = getItem().getEdmInbound() ? getItem().getOriginalCorrectionDoc().getOutcomeNo() : getItem().getOriginalCorrectionDoc().getNumber();
            Date selDocDate = getItem().getEdmInbound() ? getItem().getOriginalCorrectionDoc().getOutcomeDate() : getItem().getOriginalCorrectionDoc().getDate();

            if (StringUtils.isBlank(getItem().getOriginalCorrectionDocNo()) || getItem().getOriginalCorrectionDocDate() == null
                    || !getItem().getOriginalCorrectionDocNo().equals(selDocNo) || !getItem().getOriginalCorrectionDocDate().equals(selDocDate))
                return false;
        }

        return true;
    }

    @Override
    protected boolean useContractorsFromSubscriberEdm(Map<String, Object> params) {
        // The decision uses the entity passed in the window parameters, so it reflects attachments
        // already stored for that card.
        AccountDoc accountDoc = WindowParams.ITEM.getEntity(params);
        return outgoingFDAttachmentExists(accountDoc);
    }

    protected boolean outgoingFDAttachmentExists(Card card) {
        // Attachments are matched by the card id and the attachment type code; a single match is
        // enough for a true result.
        LoadContext lc = new LoadContext(CardAttachment.class);
        lc.setQueryString("select a from wf$CardAttachment a where a.card.id = :cardId and a.attachType.code = :code")
                .setParameter("cardId", card.getId())
                .setParameter("code", "AttachmentType.outgoingFD");
        return !dataService.loadList(lc).isEmpty();
    }

    @Override
    protected String getHiddenTabsConfig() {
        // Returns an empty string when the property is not set, so callers never receive null.
        return StringUtils.defaultString(AppContext.getProperty("docflow.invisibleAccountDocTab"));
    }

    protected boolean validateFormalizedDocumentContractor() {
        CardAttachment fdAttachment = null;
        // Only attachments that are not versions of another (versionOf is null) count, and the
        // loop does not break, so the last matching one in the datasource is checked.
        for (CardAttachment item : attachmentsDs.getItems()) {
            if ("AttachmentType.outgoingFD".equals(item.getAttachType().getCode()) && item.getVersionOf() == null)
                fdAttachment = item;
        }

        if (fdAttachment == null)
            return true;

        return legalDocIntegrationService.checkFormalizedDocumentContractor(getItem(), fdAttachment.getFile());
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);

        // The contractor fields are filled first, then the inherited field state is updated, then
        // visibility is set and the lookup parameters are rebuilt for the new item.
        initContractorDetails();
        updateFieldsState();
        initContractorDetailsFieldsVisible();
        initOriginalDocActions();
    }

    protected void initOriginalDocActions() {
        AccountDoc accountDoc = getItem();

        PickerField.LookupAction lookupCorrectionAction = (PickerField.LookupAction)originalCorrectionDoc.getAction("lookup");
        PickerField.LookupAction lookupRevisedAction = (PickerField.LookupAction)originalRevisedDoc.getAction("lookup");
        PickerField.LookupAction lookupOriginalAction = (PickerField.LookupAction)originalDoc.getAction("lookup");

        Map<String, Object> lookupCorrectionPrams = new HashMap<>();
        Map<String, Object> lookupRevisedPrams = new HashMap<>();
        Map<String, Object> lookupOriginalPrams = new HashMap<>();

        // The item must have a document kind, because getDocKind().getId() is called without a
        // null check. Each branch limits a picker's lookup to one kind; a picker left without
        // docKindsIds gets no kind filter, which is the case for all three pickers when the kind
        // matches no branch.
        if (LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID.equals(accountDoc.getDocKind().getId())) {
            lookupCorrectionPrams.put("docKindsIds", Arrays.asList(new UUID[]{LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID}));
            lookupRevisedPrams.put("docKindsIds", Arrays.asList(new UUID[]{LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID}));
            lookupOriginalPrams.put("docKindsIds", Arrays.asList(new UUID[]{LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID}));
        } else if (LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID.equals(accountDoc.getDocKind().getId())) {
            lookupCorrectionPrams.put("docKindsIds", Arrays.asList(new UUID[]{LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID}));
            lookupRevisedPrams.put("docKindsIds", Arrays.asList(new UUID[]{LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID}));
            lookupOriginalPrams.put("docKindsIds", Arrays.asList(new UUID[]{LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID}));
        } else if (LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID.equals(accountDoc.getDocKind().getId())) {
            lookupRevisedPrams.put("docKindsIds", Arrays.asList(new UUID[]{LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID}));
            lookupOriginalPrams.put("docKindsIds", Arrays.asList(new UUID[]{LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID}));
        } else if (LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID.equals(accountDoc.getDocKind().getId())) {
            lookupRevisedPrams.put("docKindsIds", Arrays.asList(new UUID[]{LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID}));
            lookupOriginalPrams.put("docKindsIds", Arrays.asList(new UUID[]{LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID}));
        } else if (LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID.equals(accountDoc.getDocKind().getId())) {
            lookupOriginalPrams.put("docKindsIds", Arrays.asList(new UUID[]{LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID}));
        } else if (LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID.equals(accountDoc.getDocKind().getId())) {
            lookupOriginalPrams.put("docKindsIds", Arrays.asList(new UUID[]{LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID}));
        }

        // Only the correction lookup receives the edmInbound flag; the revised and original
        // lookups get just the kind filter.
        lookupCorrectionPrams.put("edmInbound", accountDoc.getEdmInbound());
        // The parameters are replaced on every setItem call, so they always follow the current
        // item's kind.
        lookupCorrectionAction.setLookupScreenParams(lookupCorrectionPrams);
        lookupRevisedAction.setLookupScreenParams(lookupRevisedPrams);
        lookupOriginalAction.setLookupScreenParams(lookupOriginalPrams);
    }

    protected void initContractorDetailsFieldsVisible() {
        // The four detail components are shown only when the contractor field exists and is
        // visible, and this method never hides them; components missing from the screen are
        // skipped.
        LookupPickerField contractorField = getComponent("contractor");
        if (contractorField != null && contractorField.isVisible()) {
            Label contractorInnLabelField = getComponent("contractorInnLabel");
            if (contractorInnLabelField != null)
                contractorInnLabelField.setVisible(true);

            TextField contractorInnField = getComponent("contractorInn");
            if (contractorInnField != null)
                contractorInnField.setVisible(true);

            Label contractorKppLabelField = getComponent("contractorKppLabel");
            if (contractorKppLabelField != null)
                contractorKppLabelField.setVisible(true);

            TextField contractorKppField = getComponent("contractorKpp");
            if (contractorKppField != null)
                contractorKppField.setVisible(true);
        }
    }

    @Override
    protected void adjustForVersion() {
        super.adjustForVersion();
        // For templates the corrections tab is removed; the null check guards the case where no
        // access data is available.
        if (getAccessData() != null && getAccessData().getTemplate())
            removeTabIfExist(tabsheet, "docCorrectionsTab");
    }
}
