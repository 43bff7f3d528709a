/*
 * Turns a list of Diadoc documents from one message into a saved package card plus one document
 * card per Diadoc document. createPackageDoc runs a chain of gate checks: the delegate's decision,
 * supported types, duplicate-message lookups and a loaded doc kind. It then builds and persists
 * the package entity, asks a per-type creator for each child document, and links the children to
 * the package and to each other. init must run before createPackageDoc so that docKind and
 * organization are set. contractorsCache is handed to every per-type creator, so a counterparty is
 * looked up or created at most once per instance.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos;
import Diadoc.Api.Proto.LockModeProtos;
import Diadoc.Api.Proto.OrganizationProtos;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.NumerationWorker;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.enums.DocLgiSigningStatus;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.legaldocintegration.LegalDocException;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.DiadocContractorWorker;
import com.telsaria.thesis.core.legaldocintegration.diadoc.DiadocTools;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.MessageInfo;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRelation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDiadocPackageDocCreator implements DiadocPackageDocCreator {

    /**
     * Decides whether a package is created and whether a response signature is needed, prepares
     * the package entity and builds its inbound EdmSending.
     */
    private final DiadocPackageDocCreatorDelegate packageDocDelegate;
    /**
     * Not used here directly; only passed on to each per-type creator obtained from
     * diadocDocCreatorProvider.
     */
    private final DiadocDocCreatorDelegate delegate;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Configuration configuration;

    @Inject
    protected NumerationWorker numerationWorker;

    @Inject
    protected LegalDocIntegrationApi legalDocIntegrationApi;

    @Inject
    protected DiadocContractorWorker diadocContractorWorker;

    @Inject
    protected DiadocDocCreatorProvider diadocDocCreatorProvider;

    protected TsDiadocApi tsDiadocApi;
    /**
     * Taken once from tsDiadocApi in the constructor; used for box lookups of the operator and of
     * the sender.
     */
    protected final DiadocApi diadocApi;

    protected final OperatorEdm operatorEdm;
    /**
     * Filled by init through loadDocKind; while it is null createPackageDoc returns null without
     * creating anything.
     */
    protected DocKind docKind;
    /**
     * The operator's own organization found by INN/KPP, or the configured default when no match is
     * found.
     */
    protected Organization organization;

    /**
     * Keyed by getContractorKey; the same map instance is passed to each per-type creator, so
     * package and child documents share cached contractors.
     */
    protected Map<String, Contractor> contractorsCache = new HashMap<>();

    protected Log log = LogFactory.getLog(getClass());

    public AbstractDiadocPackageDocCreator(DiadocPackageDocCreatorDelegate packageDocDelegate,
                                           DiadocDocCreatorDelegate delegate,
                                           TsDiadocApi tsDiadocApi,
                                           OperatorEdm operatorEdm) {
        this.diadocApi = tsDiadocApi.getDiadocApi();
        this.packageDocDelegate = packageDocDelegate;
        this.delegate = delegate;
        this.operatorEdm = operatorEdm;
        this.tsDiadocApi = tsDiadocApi;

    }

    /**
     * Order matters: the doc kind is loaded before the organization, and both must be ready before
     * the first createPackageDoc call.
     */
    @PostConstruct
    public void init() {
        docKind = loadDocKind();
        initOrganization();
    }

    /**
     * A null result from the lookup, including one caused by a failed box request, falls back to
     * the organization configured as default.
     */
    protected void initOrganization() {
        organization = loadOperatorOrganization();
        if (organization == null) {
            organization = configuration.getConfig(DefaultEntityConfig.class).getOrganizationDefault();
        }
    }

    /**
     * Reads INN and KPP from the operator's Diadoc box and returns the first matching
     * organization, or null if there is no match or the box request throws IOException (only
     * logged).
     */
    protected Organization loadOperatorOrganization() {
        Organization organization = null;
        try {
            // получаем ящик абонента EDM
            OrganizationProtos.Box box = diadocApi.GetBox(operatorEdm.getBoxId());
            // используем ИНН и КПП для поиска организации в справочнике организаций

            String operatorInn = box.getOrganization().getInn();
            String operatorKpp = box.getOrganization().getKpp();

            String query = "select o from df$Organization o where o.inn = :inn";

            // The KPP condition is added only when KPP is non-blank; for example INN 7701234567
            // with an empty KPP matches on INN alone and takes the first row.
            if (StringUtils.isNotBlank(operatorKpp)) {
                query += " and o.kpp = :kpp";
            }

            TypedQuery<Organization> typedQuery = em().createQuery(query, Organization.class);
            typedQuery.setParameter("inn", operatorInn);
            if (StringUtils.isNotBlank(operatorKpp)) {
                typedQuery.setParameter("kpp", operatorKpp);
            }
            organization = typedQuery.getFirstResult();
        } catch (IOException e) {
            log.error("Could not get operator box");
        }
        return organization;
    }

    @Override
    public PackageDoc createPackageDoc(List<DocumentProtos.Document> documents) throws IOException, FileStorageException {
        MessageInfo messageInfo = getMessageInfo(documents);

        if (!isPackageDocumentToCreate(messageInfo, documents)) {
            log.info(String.format("package of documents by message '%s' has not been created", messageInfo.getMessageId()));
            return null;
        }

        if (!isDocumentsSupported(messageInfo, documents)) {
            log.info(String.format("one or more documents of package of documents by message '%s' not supported", messageInfo.getMessageId()));
            return null;
        }

        // Both duplicate checks are active only when thesis.diadoc.checkDuplicateIncomingDocuments
        // is true; otherwise they always pass.
        if (isPackageDocAlreadyExists(messageInfo, documents)) {
            log.info(String.format("package of documents by message '%s' already exists", messageInfo.getMessageId()));
            return null;
        }

        if (isPackageDocDocumentsAlreadyExists(messageInfo, documents)) {
            log.info(String.format("one or more documents of package of documents by message '%s' already exists", messageInfo.getMessageId()));
            return null;
        }

        if (docKind == null) {
            log.error("Doc kind is null - package doc is not created");
            return null;
        }

        // The package is created and persisted before its children, so each child can reference it
        // through setPackageDoc.
        PackageDoc packageDoc = createPackageDocEntity(messageInfo, documents);
        log.info(String.format("package of documents by message '%s' created: %s", messageInfo.getMessageId(), getIdWithInstanceName(packageDoc)));

        List<Doc> createdDocs = createDocumentEntities(packageDoc, messageInfo, documents);
        documentsPostCreate(packageDoc, createdDocs);
        return packageDoc;
    }

    /**
     * EdmSending updates, cross relations and the process-variable hook run in this order, after
     * every child has been created.
     */
    protected void documentsPostCreate(PackageDoc packageDoc, List<Doc> createdDocs) {
        updateDocumentsEdmSending(packageDoc, createdDocs);
        setDocumentsCrossRelations(createdDocs);
        initPackageDocProcessVariables(packageDoc, createdDocs);
    }

    /**
     * Hook for subclasses; empty here.
     */
    protected void initPackageDocProcessVariables(PackageDoc packageDoc, List<Doc> createdDocs) {
        //do nothing
    }

    protected void updateDocumentsEdmSending(PackageDoc packageDoc, List<Doc> createdDocs) {
        // Each created doc must already carry an EdmSending; it becomes a PACKAGE_DOCUMENT sending
        // that copies the package's locked flag and points to the package's sending as its parent.
        for (Doc doc : createdDocs) {
            EdmSending edmSending = doc.getEdmSending();
            edmSending.setEdmSendingType(EdmSendingType.PACKAGE_DOCUMENT);
            edmSending.setLocked(packageDoc.getLocked());
            edmSending.setParentEdmSending(packageDoc.getEdmSending());
            em().merge(edmSending);
        }
    }

    /**
     * Relates every unordered pair once, in one direction: for three docs this gives (0,1), (0,2)
     * and (1,2). Zero or one doc gives no relation.
     */
    protected void setDocumentsCrossRelations(List<Doc> createdDocs) {
        for (int i = 0; i < createdDocs.size() - 1; i++) {
            for (int j = i + 1; j < createdDocs.size(); j++) {
                setDocRelation(createdDocs.get(i), createdDocs.get(j));
            }
        }
    }

    protected List<Doc> createDocumentEntities(PackageDoc packageDoc, MessageInfo messageInfo,
                                               List<DocumentProtos.Document> documents) throws IOException, FileStorageException {
        List<Doc> createdDocs = new ArrayList<>(documents.size());

        // A null result from any per-type creator throws LegalDocException and stops the loop, so
        // the package receives its doc list only after every child succeeded.
        for (DocumentProtos.Document document : documents) {
            Doc doc = createDocumentEntity(packageDoc, messageInfo, document);
            if (doc != null) {
                createdDocs.add(doc);
            } else {
                throw new LegalDocException(String.format("Document (entityId '%s') for package of documents by message '%s' " +
                        "was not created successfully by DiadocDocCreator", document.getEntityId(), messageInfo.getMessageId()));
            }
        }

        packageDoc.setDocs(createdDocs);

        return createdDocs;
    }

    /**
     * A null card is skipped silently; otherwise one CardRelation from card to relatedCard is
     * persisted.
     */
    protected void setDocRelation(@Nullable Card card, Card relatedCard) {
        if (card != null) {
            CardRelation cardRelation = new CardRelation();
            cardRelation.setCard(card);
            cardRelation.setRelatedCard(relatedCard);
            em().persist(cardRelation);
        }
    }

    @Nullable
    protected Doc createDocumentEntity(PackageDoc packageDoc, MessageInfo messageInfo, DocumentProtos.Document document) throws IOException, FileStorageException {
        // The Diadoc type name selects the per-type creator; an unknown type throws instead of
        // skipping the document.
        String documentTypeNamedId = document.getTypeNamedId();

        DiadocDocCreator diadocDocCreator = getDiadocDocCreator(documentTypeNamedId);

        if (diadocDocCreator == null) {
            throw new LegalDocException(String.format("DiadocDocCreator not found for Document (entityId '%s', document type '%s') " +
                    "at package of documents by message '%s'", document.getEntityId(), documentTypeNamedId, messageInfo.getMessageId()));
        }

        Doc doc = diadocDocCreator.createDoc(document);

        // A null doc is returned unchanged and the caller turns it into an exception.
        if (doc != null) {
            doc.setPackageDoc(packageDoc);
            boolean isSignRequired = packageDocDelegate.isResponseSignatureRequired(document);
            doc.setLgiSignRequired(isSignRequired);
            // Incoming signing follows the delegate's decision, while outgoing signing is always
            // marked SIGNED. The contractor is copied from the package.
            doc.setLgiSigningInStatus(isSignRequired ? DocLgiSigningStatus.REQUIRED : DocLgiSigningStatus.NOT_REQUIRED);
            doc.setLgiSigningOutStatus(DocLgiSigningStatus.SIGNED);
            doc.setContractor(packageDoc.getContractor());
        }

        return doc;
    }

    @Nullable
    protected DiadocDocCreator getDiadocDocCreator(String documentType) {
        // The shared contractorsCache goes to each creator, so a counterparty resolved for the
        // package is reused by its documents.
        return diadocDocCreatorProvider.getDocCreator(delegate, tsDiadocApi, operatorEdm, documentType, contractorsCache);
    }

    protected PackageDoc createPackageDocEntity(MessageInfo messageInfo, List<DocumentProtos.Document> documents) throws IOException {
        // The delegate prepares the new entity first; the fields set afterwards (time,
        // organization, kind, sending, inbound flag) override anything it filled.
        PackageDoc packageDoc = metadata.create(getDocEntityClass());
        packageDocDelegate.preparePackageDoc(packageDoc);
        packageDoc.setDateTime(timeSource.currentTimestamp());
        packageDoc.setOrganization(organization);
        packageDoc.setDocKind(docKind);
        packageDoc.setEdmSending(packageDocDelegate.createInboundEdmSending(messageInfo, documents, packageDoc));
        packageDoc.setEdmInbound(true);

        LockModeProtos.LockMode lockMode = messageInfo.getLockMode();
        // Only LockMode Full locks the package; any other mode, including an unset one, leaves it
        // unlocked.
        if (LockModeProtos.LockMode.Full.equals(lockMode)) {
            packageDoc.setLocked(true);
        } else {
            packageDoc.setLocked(false);
        }

        // The sender's box is fetched live, and an IOException here propagates out of
        // createPackageDoc.
        OrganizationProtos.Box contractorBox = diadocApi.GetBox(messageInfo.getSenderBoxId());
        OrganizationProtos.Organization organization = contractorBox.getOrganization();
        packageDoc.setContractor(getOrCreateContractor(organization));

        // Subclass hook for extra fields, called before numbering so the numerator sees a fully
        // filled entity.
        setProperties(packageDoc, messageInfo, documents);

        packageDoc.setNumber(numerationWorker.getNextNumber(packageDoc));

        // Persisted last, after the number is assigned.
        em().persist(packageDoc);

        return packageDoc;
    }

    protected void setProperties(PackageDoc packageDoc, MessageInfo messageInfo, List<DocumentProtos.Document> documents) throws IOException {
        //nothing to do
    }

    /**
     * Resolves a counterparty in three steps: the cache, then lookup by INN and KPP, then creation
     * from the Diadoc organization data. The result is cached either way.
     */
    protected Contractor getOrCreateContractor(OrganizationProtos.Organization organization) {
        String contractorKey = getContractorKey(organization.getInn(), organization.getKpp());
        Contractor contractor = contractorsCache.get(contractorKey);
        if (contractor != null) {
            return contractor;
        }

        contractor = diadocContractorWorker.getContractor(organization.getInn(), organization.getKpp());

        if (contractor == null) {
            contractor = diadocContractorWorker.createContractor(organization);
        }

        contractorsCache.put(contractorKey, contractor);

        return contractor;
    }

    protected String getContractorKey(String inn, String kpp) {
        // For example INN 7701234567 with KPP 770101001 gives 7701234567_770101001, and a blank
        // KPP gives just 7701234567.
        String key = inn;
        if (StringUtils.isNotBlank(kpp)) {
            key += "_" + kpp;
        }
        return key;
    }

    protected String getIdWithInstanceName(Entity entity) {
        return entity.getId() + "(" + entity.getInstanceName() + ")";
    }

    protected boolean isPackageDocAlreadyExists(MessageInfo messageInfo, List<DocumentProtos.Document> documents) {
        // The property is read on every call; if it is absent, Boolean.valueOf gives false and the
        // check is skipped.
        boolean checkDuplicates = Boolean.valueOf(AppContext.getProperty("thesis.diadoc.checkDuplicateIncomingDocuments"));

        if (!checkDuplicates) {
            return false;
        }

        // True if any EdmSending of type PACKAGE already has this message id.
        return em().createQuery("select 1 from ts$EdmSending s " +
                "  where s.edmMessageId = :messageId " +
                "   and s.edmSendingType = :sendingType ")
                .setParameter("messageId", messageInfo.getMessageId())
                .setParameter("sendingType", EdmSendingType.PACKAGE.getId())
                .getFirstResult() != null;
    }

    protected boolean isPackageDocDocumentsAlreadyExists(MessageInfo messageInfo, List<DocumentProtos.Document> documents) {
        boolean checkDuplicates = Boolean.valueOf(AppContext.getProperty("thesis.diadoc.checkDuplicateIncomingDocuments"));

        if (!checkDuplicates) {
            return false;
        }

        // True if any single-document or package-document sending already has this message id;
        // this catches documents of the message that were imported earlier.
        return em().createQuery("select 1 from ts$EdmSending s " +
                "  where s.edmMessageId = :messageId " +
                "   and s.edmSendingType in :sendingTypes ")
                .setParameter("messageId", messageInfo.getMessageId())
                .setParameter("sendingTypes", Arrays.asList(EdmSendingType.DOCUMENT.getId(), EdmSendingType.PACKAGE_DOCUMENT.getId()))
                .getFirstResult() != null;
    }

    protected boolean isPackageDocumentToCreate(MessageInfo messageInfo, List<DocumentProtos.Document> documents) throws IOException {
        return packageDocDelegate.isPackageDocumentToCreate(messageInfo, documents);
    }

    protected boolean isDocumentsSupported(MessageInfo messageInfo, List<DocumentProtos.Document> documents) {
        // Stops at the first unsupported document and logs its file name, number and date from
        // metadata; missing metadata keys show as null in the log.
        for (DocumentProtos.Document document : documents) {
            if (!isDocumentSupported(messageInfo, document)) {
                //log unsupported document
                Map<String, String> fields = getFields(document);

                String fileName = fields.get("FileName");
                String documentNumber = fields.get("DocumentNumber");
                String documentDate = fields.get("DocumentDate");

                log.info(String.format("%s document '%s' with number '%s' from '%s' is not supported for package of documents by message '%s'",
                        document.getTypeNamedId(), fileName, documentNumber, documentDate, messageInfo.getMessageId()));

                return false;
            }
        }
        return true;
    }

    protected boolean isDocumentSupported(MessageInfo messageInfo, DocumentProtos.Document document) {
        // An exact, case-sensitive match of the Diadoc type name against the list.
        return getSupportedTypeNamedIds().contains(document.getTypeNamedId());
    }

    protected List<String> getSupportedTypeNamedIds() {
        // A new list is built on each call, so subclasses can override this method to narrow or
        // extend the supported types.
        return Lists.newArrayList("Nonformalized",
                "AcceptanceCertificate",
                "XmlAcceptanceCertificate",
                "Torg12",
                "XmlTorg12",
                "ProformaInvoice",
                "Contract",
                "SupplementaryAgreement",
                "UniversalTransferDocument",
                "UniversalTransferDocumentRevision",
                "UniversalCorrectionDocument",
                "UniversalCorrectionDocumentRevision",
                "Invoice",
                "InvoiceRevision",
                "InvoiceCorrection",
                "InvoiceCorrectionRevision"
        );
    }

    /**
     * Flattens document metadata into a map; if a key repeats, the last value wins.
     */
    protected Map<String, String> getFields(DocumentProtos.Document document) {
        Map<String, String> fields = Maps.newHashMap();
        for (DiadocMessage_PostApiProtos.MetadataItem metadataItem : document.getMetadataList()) {
            fields.put(metadataItem.getKey(), metadataItem.getValue());
        }
        return fields;
    }

    protected EntityManager em() {
        return persistence.getEntityManager();
    }

    protected abstract DocKind loadDocKind();

    protected abstract Class<? extends PackageDoc> getDocEntityClass();

    protected MessageInfo getMessageInfo(List<DocumentProtos.Document> documents) {
        // An empty list cannot form a package and is rejected before any database or API work.
        if(documents.size() == 0) {
            throw new LegalDocException("Not found documents for diadoc package");
        }
        MessageInfo messageInfo = null;
        for (DocumentProtos.Document document : documents) {
            // Message id, sender box and lock mode come from the first document only; later
            // documents are checked just for a matching message id.
            if (messageInfo == null) {
                messageInfo = new MessageInfo(document.getMessageId(),
                        DiadocTools.getUuidBoxId(document.getCounteragentBoxId()),
                        document.getLockMode());
            } else {
                if (!messageInfo.getMessageId().equals(document.getMessageId())) {
                    throw new LegalDocException("Diadoc package cannot contain documents from different messages");
                }
            }
        }
        return messageInfo;
    }
}
