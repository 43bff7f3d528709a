/*
 * Converts an incoming Diadoc document into a persisted card (Doc) with its file attachment,
 * inbound signature, optional PDF print form, office data and sender contractor. init must run
 * first because it loads the doc kind, currency and organization that createDoc relies on.
 * createDoc reads the document metadata into a key/value map and applies three guards (delegate
 * filter, duplicate check, doc kind present). createDocEntity then builds the card in a fixed
 * order and persists each part through em(). Subclasses supply the entity class and doc kind and
 * may override the hooks. The contractor map passed to the constructor is read and filled here
 * across documents.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos;
import Diadoc.Api.Proto.OrganizationProtos;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.AttachmentWorker;
import com.telsaria.thesis.core.app.NumerationWorker;
import com.telsaria.thesis.core.app.SignatureWorker;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.DiadocContractorWorker;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocDocumentDataHelper;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignatureInfo;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRelation;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDiadocDocCreator implements DiadocDocCreator {

    /**
     * Appended when the file name has no extension, so "act" becomes "act.unknown" with extension
     * "unknown".
     */
    protected static final String UNKNOWN_FILE_EXT = "unknown";
    protected static final String UNKNOWN_FILE_EXT_WITH_SEPARATOR = "." + UNKNOWN_FILE_EXT;

    /**
     * The delegate must not be null, because requireNonNull throws at construction; diadocApi is
     * taken from tsDiadocApi there too, so tsDiadocApi must not be null either.
     */
    protected final DiadocDocCreatorDelegate delegate;
    protected final DiadocApi diadocApi;
    protected final OperatorEdm operatorEdm;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected NumerationWorker numerationWorker;

    @Inject
    protected LegalDocIntegrationApi legalDocIntegrationApi;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected AttachmentWorker attachmentWorker;

    @Inject
    protected TsDiadocDocumentDataHelper diadocDocumentDataHelper;

    @Inject
    protected DiadocContractorWorker diadocContractorWorker;

    @Inject
    protected Messages messages;

    @Inject
    protected Configuration configuration;

    @Inject
    protected SignatureWorker signatureWorker;

    /**
     * Keyed by getContractorKey. It is supplied by the caller and filled by getOrCreateContractor,
     * so contractors resolved for one document are reused for later ones that share the map. It
     * must not be null.
     */
    protected Map<String, Contractor> contractorsCache;
    /**
     * These three stay null until init runs; createDoc returns null while docKind is null.
     */
    protected DocKind docKind;
    protected Currency currency;
    protected Organization organization;

    protected TsDiadocApi tsDiadocApi;

    protected Log log = LogFactory.getLog(getClass());

    public AbstractDiadocDocCreator(DiadocDocCreatorDelegate delegate,
                                    TsDiadocApi tsDiadocApi, OperatorEdm operatorEdm,
                                    Map<String, Contractor> contractorsCache) {
        this.delegate = Objects.requireNonNull(delegate);
        this.diadocApi = tsDiadocApi.getDiadocApi();
        this.operatorEdm = operatorEdm;
        this.tsDiadocApi = tsDiadocApi;
        this.contractorsCache = contractorsCache;
    }

    /**
     * Runs after injection, since the loaders use persistence, metadata and the Diadoc API;
     * loadOperatorOrganization makes a remote call here.
     */
    @PostConstruct
    public void init() {
        docKind = loadDocKind();
        currency = loadCurrency();
        initOrganization();
    }

    /**
     * Returns null in three cases, checked in order: the delegate rejects the document, a
     * duplicate is found (this step queries the database), or docKind is missing. A missing file
     * extension does not stop creation: the attachment gets ".unknown" and only the log level
     * changes to warn.
     */
    @Override
    public Doc createDoc(DocumentProtos.Document document) throws FileStorageException, IOException {
        Map<String, String> fields = getFields(document);
        String fileName = fields.get("FileName");
        String documentNumber = fields.get("DocumentNumber");
        String documentDate = fields.get("DocumentDate");

        if (!isDocumentToCreate(document)) {
            log.info(String.format("%s document '%s' with number '%s' from '%s' has not been created",
                    document.getDocumentType(), fileName, documentNumber, documentDate));
            return null;
        }

        if (isAlreadyExists(document)) {
            log.info(String.format("%s document '%s' with number '%s' from '%s' already exists",
                    document.getDocumentType(), fileName, documentNumber, documentDate));
            return null;
        }

        if (docKind == null) {
            log.error("Doc kind is null - doc is not created");
            return null;
        }

        Doc doc = createDocEntity(document, fields);

        if (StringUtils.isBlank(FilenameUtils.getExtension(fileName))) {
            log.warn(String.format("%s document '%s' with number '%s' from '%s' created: %s (unknown file extension)",
                    document.getDocumentType(), fileName, documentNumber, documentDate, getIdWithInstanceName(doc)));
        } else {
            log.info(String.format("%s document '%s' with number '%s' from '%s' created: %s",
                    document.getDocumentType(), fileName, documentNumber, documentDate, getIdWithInstanceName(doc)));
        }
        return doc;
    }

    protected boolean isDocumentToCreate(DocumentProtos.Document document) {
        return delegate.isDocumentToCreate(document);
    }

    protected List<DocumentProtos.RecipientResponseStatus> getRecipientResponseStatusToCreateDoc() {
        return Lists.newArrayList(
                DocumentProtos.RecipientResponseStatus.RecipientResponseStatusNotAcceptable,
                DocumentProtos.RecipientResponseStatus.WaitingForRecipientSignature
        );
    }

    /**
     * The has-check comes first so an unset status is not read as its default value; only
     * WaitingForRecipientSignature gives true.
     */
    protected boolean isResponseSignatureRequired(DocumentProtos.Document document) {
        return document.hasRecipientResponseStatus() &&
                DocumentProtos.RecipientResponseStatus.WaitingForRecipientSignature.equals(document.getRecipientResponseStatus());
    }

    /**
     * The order matters. The attachment is built before the EDM sending, which takes it as an
     * argument. Office data is created before setProperties, because the default setProperties
     * reads the sender from getDocOfficeData().
     */
    protected Doc createDocEntity(DocumentProtos.Document document, Map<String, String> fields)
            throws FileStorageException, IOException {
        String fileName = fields.get("FileName");
        String documentNumber = fields.get("DocumentNumber");
        String documentDate = fields.get("DocumentDate");

        Doc doc = metadata.create(getDocEntityClass());
        delegate.prepareDoc(doc);
        doc.setDateTime(timeSource.currentTimestamp());
        doc.setOrganization(organization);

        ThesisCardAttachment attachment = createAttachment(doc, document, fileName);
        doc.setDocKind(docKind);
        doc.setDocOfficeDocKind(delegate.getDocOfficeDocKind(document, doc));

        doc.setEdmSending(delegate.createInboundEdmSending(document, getEdmDocumentFormat(document), attachment, doc));
        prepareInitialProcVariables(document, attachment, doc);
        doc.setEdmInbound(true);

        doc.setDocOfficeData(createDocOfficeData(doc, document));
        setProperties(doc, document, fields);

        // A blank DocumentNumber or DocumentDate leaves the outcome fields unset; the number is
        // cut to 50 characters by getNumberValue.
        doc.setNumber(numerationWorker.getNextNumber(doc));
        if (StringUtils.isNotBlank(documentNumber)) {
            doc.setOutcomeNo(getNumberValue(documentNumber));
        }
        if (StringUtils.isNotBlank(documentDate)) {
            doc.setOutcomeDate(parseDate(documentDate));
        }

        // The card is persisted last, after the file descriptor, attachment and office data that
        // reference it were persisted through the same em().
        em().persist(doc);
        return doc;
    }

    /**
     * Hook for subclasses; the default adds nothing.
     */
    protected void prepareInitialProcVariables(DocumentProtos.Document document, ThesisCardAttachment attachment, Doc doc) {
        // do nothing
    }

    /**
     * If a key appears twice, the later item overwrites the earlier one; keys that are absent read
     * as null from the returned map.
     */
    protected Map<String, String> getFields(DocumentProtos.Document document) {
        Map<String, String> fields = Maps.newHashMap();
        for (DiadocMessage_PostApiProtos.MetadataItem metadataItem : document.getMetadataList()) {
            fields.put(metadataItem.getKey(), metadataItem.getValue());
        }
        return fields;
    }

    /**
     * Casts to AccountDoc, so a subclass whose entity class is not an AccountDoc must override
     * this. The comment is cut to 65000 characters and stays null when Grounds is blank.
     */
    protected void setProperties(Doc doc, DocumentProtos.Document document, Map<String, String> fields) {
        AccountDoc accountDoc = (AccountDoc) doc;
        setAmountProperties(doc, document, fields);
        String grounds = fields.get("Grounds");
        accountDoc.setComment(getMaxLengthString(getGroundsText(grounds), 65000));
        accountDoc.setContractor((Contractor) accountDoc.getDocOfficeData().getSender());
    }

    /**
     * TotalSum is required: new BigDecimal throws on null or non-numeric text. TotalVat is
     * optional; for "18.00" the amount is VAT-inclusive with vatAmount 18.00, and a blank value
     * leaves both VAT fields untouched.
     */
    protected void setAmountProperties(Doc doc, DocumentProtos.Document document, Map<String, String> fields) {
        AccountDoc accountDoc = (AccountDoc) doc;
        String total = fields.get("TotalSum");
        String vat = fields.get("TotalVat");

        accountDoc.setAmount(new BigDecimal(total));
        accountDoc.setCurrency(currency);
        if (StringUtils.isNotBlank(vat)) {
            accountDoc.setVatInclusive(true);
            accountDoc.setVatAmount(new BigDecimal(vat));
        }
    }

    protected String getNumberValue(String number) {
        return getMaxLengthString(number, 50);
    }

    /**
     * Null passes through unchanged; a 60-character value with maxLength 50 returns its first 50
     * characters.
     */
    protected String getMaxLengthString(String value, int maxLength) {
        if (value != null && value.length() > maxLength) {
            return value.substring(0, maxLength);
        }
        return value;
    }

    /**
     * The entity class created by createDocEntity must suit setProperties, which by default needs
     * an AccountDoc.
     */
    protected abstract Class<? extends Doc> getDocEntityClass();

    /**
     * Returning null here makes every createDoc call return null.
     */
    protected abstract DocKind loadDocKind();

    /**
     * Takes the first currency with code RUB, or null if there is none.
     */
    protected Currency loadCurrency() {
        return em().createQuery("select c from df$Currency c where c.code = :code", Currency.class)
                .setParameter("code", "RUB")
                .getFirstResult();
    }

    /**
     * The content is fetched from Diadoc by operator box, message and entity id, then stored in
     * file storage before its descriptor is persisted; the size is the byte count. For "act.xml"
     * the extension is "xml" and the attachment name is "act".
     */
    protected ThesisCardAttachment createAttachment(Doc doc, DocumentProtos.Document document, String fileName)
            throws FileStorageException, IOException {

        String attachmentFileName = fileName;
        if (StringUtils.isBlank(FilenameUtils.getExtension(attachmentFileName))) {
            attachmentFileName += UNKNOWN_FILE_EXT_WITH_SEPARATOR;
        }

        FileDescriptor fileDescriptor = metadata.create(FileDescriptor.class);
        fileDescriptor.setName(attachmentFileName);
        fileDescriptor.setExtension(FilenameUtils.getExtension(attachmentFileName));
        fileDescriptor.setCreateDate(timeSource.currentTimestamp());

        byte[] documentContent = diadocApi.GetEntityContent(
                operatorEdm.getBoxId(), document.getMessageId(), document.getEntityId());
        fileDescriptor.setSize(Long.valueOf(documentContent.length));
        fileStorageAPI.saveFile(fileDescriptor, documentContent);
        em().persist(fileDescriptor);

        ThesisCardAttachment attachment = metadata.create(ThesisCardAttachment.class);
        attachment.setName(getAttachmentName(attachmentFileName));
        attachment.setAttachType(getAttachmentType(document));
        attachment.setCard(doc);
        attachment.setFile(fileDescriptor);
        // Signatures are set before persist so they are saved with the attachment.
        createAttachmentSign(attachment, document);
        em().persist(attachment);

        // Runs after the attachment is persisted and reuses the downloaded bytes, so there is no
        // second download.
        createAttachmentPrintForm(attachment, document, documentContent);

        return attachment;
    }

    /**
     * The signatures field is left untouched when Diadoc returns no signature info.
     */
    protected void createAttachmentSign(ThesisCardAttachment attachment, DocumentProtos.Document document) throws IOException {
        SignatureInfo signatureInfo = tsDiadocApi.loadDocumentSignature(document);
        if (signatureInfo != null) {
            String signatures = signatureWorker.createEdmInboundSignature(signatureInfo);
            attachment.setSignatures(signatures);
        }
    }

    /**
     * Removes only the last extension: "a.b.pdf" gives "a.b"; a name without a dot is returned
     * whole.
     */
    protected String getAttachmentName(String fileName) {
        return StringUtils.substringBeforeLast(fileName, ".");
    }

    /**
     * Hook; defaults to the system default attachment type.
     */
    protected AttachmentType getAttachmentType(DocumentProtos.Document document) {
        return attachmentWorker.getDefaultAttachmentType();
    }

    /**
     * Hook; defaults to the non-formalized format passed to the delegate when it creates the EDM
     * sending.
     */
    protected EdmDocumentFormat getEdmDocumentFormat(DocumentProtos.Document document) {
        return EdmDocumentFormat.NON_FORMALIZED;
    }

    /**
     * The sender is resolved from the counteragent box through a second Diadoc call; an
     * IOException from it propagates out of createDoc.
     */
    protected DocOfficeData createDocOfficeData(Doc doc, DocumentProtos.Document document) throws IOException {
        DocOfficeData docOfficeData = metadata.create(DocOfficeData.class);
        docOfficeData.setReceivingMethod(legalDocIntegrationApi.loadOperatorEdmReceivingMethod());
        docOfficeData.setDoc(doc);
        OrganizationProtos.Box counteragentBox = diadocApi.GetBox(document.getCounteragentBoxId());
        OrganizationProtos.Organization org = counteragentBox.getOrganization();
        docOfficeData.setSender(getOrCreateContractor(org));

        em().persist(docOfficeData);
        return docOfficeData;
    }

    /**
     * Lookup order is cache, then stored contractors by inn and kpp, then creation from the Diadoc
     * organization. The result is cached in every case, so later documents from the same sender
     * skip both calls.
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

    /**
     * For inn "123" and kpp "456" the key is "123_456"; a blank kpp gives "123" alone.
     */
    protected String getContractorKey(String inn, String kpp) {
        String key = inn;
        if (StringUtils.isNotBlank(kpp)) {
            key += "_" + kpp;
        }
        return key;
    }

    /**
     * Disabled unless the property text is "true" in any letter case; a missing property gives
     * false. A duplicate needs an EDM sending that matches both the entity id and the message id.
     */
    protected boolean isAlreadyExists(DocumentProtos.Document document) {
        boolean checkDuplicates = Boolean.valueOf(AppContext.getProperty("thesis.diadoc.checkDuplicateIncomingDocuments"));
        if (!checkDuplicates) {
            return false;
        }
        return em().createQuery("select 1 from ts$EdmSending s " +
                "  where s.edmEntityId = :entityId " +
                "   and s.edmMessageId = :messageId ")
                .setParameter("entityId", document.getEntityId())
                .setParameter("messageId", document.getMessageId())
                .getFirstResult() != null;
    }

    /**
     * Formats as id(instanceName), used only in log messages.
     */
    protected String getIdWithInstanceName(Entity entity) {
        return entity.getId() + "(" + entity.getInstanceName() + ")";
    }

    protected EntityManager em() {
        return persistence.getEntityManager();
    }

    protected Date parseDate(String date) {
        return diadocDocumentDataHelper.parseDate(date);
    }

    /**
     * Falls back to the configured default organization when the lookup finds nothing or the
     * Diadoc call failed.
     */
    protected void initOrganization() {
        organization = loadOperatorOrganization();

        if (organization == null) {
            DefaultEntityConfig config = configuration.getConfig(DefaultEntityConfig.class);
            organization = config.getOrganizationDefault();
        }
    }

    /**
     * The kpp condition is added to both the query text and the parameters only when kpp is
     * non-blank, so the two stay in step. If several match, the first result is taken. An
     * IOException is logged and null is returned, which leads to the fallback in initOrganization.
     */
    protected Organization loadOperatorOrganization() {
        Organization organization = null;
        try {
            OrganizationProtos.Box operatorBox = diadocApi.GetBox(operatorEdm.getBoxId());
            String operatorInn = operatorBox.getOrganization().getInn();
            String operatorKpp = operatorBox.getOrganization().getKpp();

            String queryString = "select o from df$Organization o where o.inn = :inn";
            if (StringUtils.isNotBlank(operatorKpp)) {
                queryString += " and o.kpp = :kpp";
            }

            TypedQuery<Organization> query = em().createQuery(queryString, Organization.class);
            query.setParameter("inn", operatorInn);
            if (StringUtils.isNotBlank(operatorKpp)) {
                query.setParameter("kpp", operatorKpp);
            }

            organization = query.getFirstResult();
        } catch (IOException e) {
            log.error("Could not get operator box", e);
        }

        return organization;
    }

    /**
     * Blank grounds give null; otherwise the localized prefix, a space, then the grounds text.
     */
    protected String getGroundsText(String grounds) {
        if (StringUtils.isBlank(grounds)) {
            return null;
        }
        return messages.getMessage(getClass(), "groundsPrefix") + " " + grounds;
    }

    /**
     * Does nothing unless a subclass enables generation and an attachment exists. Any exception is
     * logged and swallowed, so the card is still created without the print form.
     */
    protected void createAttachmentPrintForm(ThesisCardAttachment attachment, DocumentProtos.Document document, byte[] documentContent) {
        String fileName = getPrintFormFileName();
        if (isPrintFormGenerationRequired(document) && attachment != null) {
            try {
                byte[] printFormByDocumentFileContent = tsDiadocApi.createPrintFormByDocumentFileContent(documentContent, document.getDocumentType());
                FileDescriptor fd = metadata.create(FileDescriptor.class);
                fd.setName(fileName);
                fd.setExtension("pdf");
                fd.setSize(Long.valueOf(printFormByDocumentFileContent.length));
                fd.setCreateDate(timeSource.currentTimestamp());
                fileStorageAPI.saveFile(fd, printFormByDocumentFileContent);
                em().persist(fd);

                ThesisCardAttachment printFormAttachment = metadata.create(ThesisCardAttachment.class);
                // For doc kind "Invoice" the file is "Invoice.pdf" and the name is "Invoice"
                // followed by the localized print-form word in parentheses.
                printFormAttachment.setName(StringUtils.substringBeforeLast(fileName, ".") + "(" + messages.getMessage(AbstractDiadocDocCreator.class, "printForm") + ")");
                printFormAttachment.setAttachType(attachmentWorker.loadAttachmentTypeByCode("AttachmentType.FDPrintForm"));
                // The print form is linked to the same card as the source attachment, not to the
                // attachment itself.
                printFormAttachment.setCard(attachment.getCard());
                printFormAttachment.setFile(fd);
                em().persist(printFormAttachment);
            } catch (Exception e) {
                log.error(String.format("Unable to create print form for card: %s, attachment: %s",
                        getIdWithInstanceName(attachment.getCard()), attachment.getId()));
                log.error(ExceptionUtils.getStackTrace(e));
            }

        }
    }

    /**
     * Needs docKind to be non-null, which createDoc checks before any attachment is built.
     */
    protected String getPrintFormFileName() {
        return docKind.getName() + ".pdf";
    }

    protected boolean isPrintFormGenerationRequired(DocumentProtos.Document document) {
        return false;
    }

    /**
     * Does nothing when card is null; relatedCard is used as given, and the relation is persisted
     * through em().
     */
    protected void setDocRelation(@Nullable Card card, Card relatedCard) {
        if (card != null) {
            CardRelation cardRelation = new CardRelation();
            cardRelation.setCard(card);
            cardRelation.setRelatedCard(relatedCard);
            em().persist(cardRelation);
        }
    }
}
