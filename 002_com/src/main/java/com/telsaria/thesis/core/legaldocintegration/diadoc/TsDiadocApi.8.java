package com.telsaria.thesis.core.legaldocintegration.diadoc;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.DocumentsFilter;
import Diadoc.Api.PrintFormResult;
import Diadoc.Api.Proto.CounteragentProtos;
import Diadoc.Api.Proto.DocumentTypeProtos;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.Events.DiadocMessage_GetApiProtos;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos;
import Diadoc.Api.Proto.LockModeProtos;
import Diadoc.Api.Proto.OrganizationProtos;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.LegalDocApi;
import com.telsaria.thesis.core.legaldocintegration.LegalDocException;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;
import javax.inject.Inject;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component("ts_TsDiadocApi")
public class TsDiadocApi implements LegalDocApi {
    private static Log log = LogFactory.getLog(TsDiadocApi.class);

    protected static Integer INBOUND_DOC_API_FILTER_LIMIT = 100;

    protected final DiadocApi diadocApi;

    protected OperatorEdm operatorEdm;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Persistence persistence;

    @Inject
    protected DiadocContractorWorker diadocContractorWorker;

    @Inject
    protected PackageDocService packageDocService;

    /**
     * Fetches up to the inbound processing limit of documents, page by page, in a worker thread
     * bounded by the async timeout. The caller's filter is mutated: count and afterIndexKey are
     * left at the values of the last request.
     */
    protected List<DocumentProtos.Document> getDocuments(final DocumentsFilter documentsFilter) throws InterruptedException, ExecutionException, TimeoutException {
        final Integer processingLimit = getInboundDocProcessingLimit();
        // A null or non-positive limit is rejected up front. A zero limit would otherwise return
        // nothing while still paging.
        if (processingLimit == null || processingLimit < 1) {
            throw new RuntimeException("ProcessingLimit value must be greater than 0.");
        }

        List<DocumentProtos.Document> result = getAsyncOperationResult(new Callable<List<DocumentProtos.Document>>() {
            @Override
            public List<DocumentProtos.Document> call() throws Exception {
                List<DocumentProtos.Document> allDocs = new ArrayList<>(processingLimit);
                List<DocumentProtos.Document> currentPageDocs = null;
                String afterIndexKeyInner = documentsFilter.afterIndexKey;
                int remainingLimit = 0;
                do {
                    // Each page asks for at most INBOUND_DOC_API_FILTER_LIMIT documents, and never
                    // more than still fit under the limit. For example, a limit of 250 gives
                    // requests of 100, 100 and 50.
                    remainingLimit = processingLimit - allDocs.size();
                    if (remainingLimit > 0) {
                        documentsFilter.count = Math.min(remainingLimit, INBOUND_DOC_API_FILTER_LIMIT);
                        documentsFilter.afterIndexKey = afterIndexKeyInner;
                        currentPageDocs = diadocApi.GetDocuments(documentsFilter).getDocumentsList();
                        allDocs.addAll(currentPageDocs);
                        // An empty page leaves the key unchanged, and the loop condition then ends
                        // paging.
                        if (!currentPageDocs.isEmpty())
                            afterIndexKeyInner = currentPageDocs.get(currentPageDocs.size() - 1).getIndexKey();
                    }
                } while (CollectionUtils.isNotEmpty(currentPageDocs) && remainingLimit > 0);

                // A short result means the source ran out before the limit, so no timestamp group
                // can have been cut off.
                if (allDocs.size() < processingLimit) {
                    return allDocs;
                }
                // Once the limit is hit, documents that share the last creation timestamp must be
                // kept together in one batch, so that paging by timestamp never splits them.
                // Compare the first and last ticks to pick the strategy.
                long lastTicks = allDocs.get(allDocs.size() - 1).getCreationTimestampTicks();
                // If the whole batch shares a single timestamp, dropping the trailing group would
                // leave nothing. Instead, keep reading pages past the limit and append only
                // documents with that same timestamp. The batch can then grow beyond
                // processingLimit.
                if (allDocs.get(0).getCreationTimestampTicks() == lastTicks) {
                    do {
                        documentsFilter.count = INBOUND_DOC_API_FILTER_LIMIT;
                        documentsFilter.afterIndexKey = afterIndexKeyInner;
                        currentPageDocs = diadocApi.GetDocuments(documentsFilter).getDocumentsList();
                        for (DocumentProtos.Document doc : currentPageDocs) {
                            // Pages come in order, so the first document with a different
                            // timestamp ends the group. The rest of that page is dropped.
                            if (doc.getCreationTimestampTicks() != lastTicks)
                                break;
                            allDocs.add(doc);
                        }
                        if (!currentPageDocs.isEmpty())
                            afterIndexKeyInner = currentPageDocs.get(currentPageDocs.size() - 1).getIndexKey();
                    } while (CollectionUtils.isNotEmpty(currentPageDocs) && currentPageDocs.get(currentPageDocs.size() - 1).getCreationTimestampTicks() == lastTicks);
                } else {
                    // Otherwise walk back from the end and drop every trailing document with
                    // lastTicks. The result is then shorter than processingLimit, but it ends on a
                    // complete timestamp group. For example, with a limit of 5 and ticks
                    // [1,2,3,3,3], only [1,2] is returned.
                    ListIterator<DocumentProtos.Document> li = allDocs.listIterator(allDocs.size());
                    while (li.hasPrevious() && li.previous().getCreationTimestampTicks() == lastTicks) {
                        li.remove();
                    }
                }
                return allDocs;
            }
        });
        return result;
    }

    @Override
    public List<SubscriberEdm> checkCounteragents() {
        try {
            // counteragent is a contractor with which we interact within EDM
            List<CounteragentProtos.Counteragent> myCounteragents = loadMyCounteragents();
            return processCounteragents(myCounteragents);
        } catch (Exception e) {
            throw new LegalDocException(e);
        }
    }

    /**
     * Pages through all counteragents of the operator's organization, marked IsMyCounteragent.
     * Each request starts after the index key of the last item seen, and paging ends on the first
     * empty page.
     */
    protected List<CounteragentProtos.Counteragent> loadMyCounteragents() throws InterruptedException, ExecutionException, TimeoutException {
        return getAsyncOperationResult(new Callable<List<CounteragentProtos.Counteragent>>() {
            @Override
            public List<CounteragentProtos.Counteragent> call() throws Exception {
                List<CounteragentProtos.Counteragent> allCounteragents = Lists.newArrayList();
                String afterIndexKey = null;
                String orgId = diadocApi.GetBox(operatorEdm.getBoxId()).getOrganization().getOrgId();
                List<CounteragentProtos.Counteragent> currentPageCounteragents;
                do {
                    CounteragentProtos.CounteragentList counteragentList = diadocApi.GetCounteragents(orgId, "IsMyCounteragent", afterIndexKey);
                    currentPageCounteragents = counteragentList.getCounteragentsList();
                    allCounteragents.addAll(currentPageCounteragents);
                    if (!currentPageCounteragents.isEmpty())
                        afterIndexKey = currentPageCounteragents.get(currentPageCounteragents.size() - 1).getIndexKey();
                } while (CollectionUtils.isNotEmpty(currentPageCounteragents));
                return allCounteragents;
            }
        });
    }

    protected List<SubscriberEdm> processCounteragents(List<CounteragentProtos.Counteragent> counteragents) {
        List<SubscriberEdm> createdSubscribers = Lists.newArrayList();

        for (CounteragentProtos.Counteragent counteragent : counteragents) {
            OrganizationProtos.Organization organization = counteragent.getOrganization();
            List<OrganizationProtos.Box> boxesList = organization.getBoxesList();
            if (CollectionUtils.isEmpty(boxesList)) {
                log.warn("Organization box is not specified - skip diadoc counteragent");
                continue;
            }
            // Only the first box of an organization is used. Its id is normalized with
            // DiadocTools.getUuidBoxId before it is looked up and stored.
            String boxId = getBoxId(boxesList.get(0));

            SubscriberEdm newSubscriber = checkSubscriberEdm(boxId, organization);
            if (newSubscriber != null) {
                createdSubscribers.add(newSubscriber);
            }
        }
        return createdSubscribers;
    }

    protected String getBoxId(OrganizationProtos.Box box) {
        String boxId = box.getBoxId();
        return DiadocTools.getUuidBoxId(boxId);
    }

    /**
     * Runs in its own transaction. It returns null when a subscriber with this box id already
     * exists for the current operator, so the caller only collects newly created subscribers.
     */
    protected SubscriberEdm checkSubscriberEdm(final String boxId, final OrganizationProtos.Organization organization) {
        return persistence.createTransaction().execute(new Transaction.Callable<SubscriberEdm>() {
            @Override
            public SubscriberEdm call(EntityManager em) {
                SubscriberEdm subscriberEdm = em.createQuery("select s from ts$SubscriberEdm s where s.boxId = :boxId and s.operatorEdm.id = :operatorId", SubscriberEdm.class)
                        .setParameter("boxId", boxId).setParameter("operatorId", operatorEdm.getId()).getFirstResult();
                if (subscriberEdm != null)
                    return null;

                Contractor contractor = getOrCreateContractor(organization);
                subscriberEdm = metadata.create(SubscriberEdm.class);
                subscriberEdm.setName(organization.getShortName());
                subscriberEdm.setBoxId(boxId);
                subscriberEdm.setOperatorEdm(operatorEdm);
                subscriberEdm.setContractor(contractor);
                em.persist(subscriberEdm);
                return subscriberEdm;
            }
        });
    }

    protected Contractor getOrCreateContractor(OrganizationProtos.Organization organization) {
        // An existing contractor is matched by INN and KPP. A new one is created only when no
        // match is found.
        Contractor contractor = diadocContractorWorker.getContractor(organization.getInn(), organization.getKpp());
        if (contractor == null)
            contractor = diadocContractorWorker.createContractor(organization);
        return contractor;
    }

    protected String getIdWithInstanceName(Entity entity) {
        return entity.getId() + "(" + entity.getInstanceName() + ")";
    }

    protected EntityManager em() {
        return persistence.getEntityManager();
    }

    @Override
    public byte[] createPrintFormByDocumentFileContent(byte[] xml, final DocumentTypeProtos.DocumentType documentType) throws InterruptedException, ExecutionException, TimeoutException, IOException {
        final String printFormId = diadocApi.GeneratePrintFormFromAttachment(null, documentType, xml);
        PrintFormResult printFormResult = getAsyncOperationResult(new Callable<PrintFormResult>() {
            @Override
            public PrintFormResult call() throws Exception {
                PrintFormResult printFormResult = diadocApi.GetGeneratedPrintForm(printFormId);
                while (printFormResult != null && printFormResult.getRetryAfter() != 0) {
                    // RetryAfter is treated as seconds to wait before polling again. The whole
                    // polling loop is still bounded by the async timeout in
                    // getAsyncOperationResult.
                    Thread.sleep(printFormResult.getRetryAfter() * 1000);
                    printFormResult = diadocApi.GetGeneratedPrintForm(printFormId);
                }
                return printFormResult;
            }
        });

        // A null result gives a null byte array rather than an exception.
        return printFormResult == null ? null : printFormResult.getContent().getBytes();
    }

    /**
     * Runs the callable on a fresh daemon thread and waits at most diadoc.asyncOperationTimeoutSec
     * seconds, or 60 when the property is blank. A non-numeric value throws NumberFormatException.
     * On timeout, TimeoutException reaches the caller, but the executor is never shut down and the
     * task is not cancelled. Being a daemon, the thread does not block JVM exit.
     */
    protected <T> T getAsyncOperationResult(Callable<T> callable) throws InterruptedException, ExecutionException, TimeoutException {
        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setDaemon(true);
                return thread;
            }
        });
        Future<T> future = executor.submit(callable);
        String timeoutString = AppContext.getProperty("diadoc.asyncOperationTimeoutSec");
        int timeout = StringUtils.isNotBlank(timeoutString) ? Integer.parseInt(timeoutString) : 60;
        return future.get(timeout, TimeUnit.SECONDS);
    }

    /**
     * Uploads the attachment file to the shelf and refers to it by shelf name. The signature, when
     * given, is expected in Base64 and is decoded before it is attached. customDocumentId is later
     * used to find this document among the entities of the posted message.
     */
    public DiadocMessage_PostApiProtos.XmlDocumentAttachment createDocumentXmlAttachment(TsCard card, CardAttachment cardAttachment, UUID customDocumentId, @Nullable String signature) throws Exception {
        if (cardAttachment == null) {
            throw new RuntimeException("No formalized document attachment found for card " + card.getId());
        }
        byte[] bytes = fileStorageAPI.loadFile(cardAttachment.getFile());

        String contentShelf = diadocApi.UploadFileToShelf(bytes);
        log.info(String.format("content for %s uploaded to shelf: '%s'", getIdWithInstanceName(card), contentShelf));

        DiadocMessage_PostApiProtos.SignedContent.Builder signedContentBuilder = DiadocMessage_PostApiProtos.SignedContent.newBuilder().setNameOnShelf(contentShelf);
        if (signature != null) {
            setSignature(signedContentBuilder, ByteString.copyFrom(Base64.decodeBase64(signature)));
        }
        DiadocMessage_PostApiProtos.XmlDocumentAttachment xmlDocumentAttachment = DiadocMessage_PostApiProtos.XmlDocumentAttachment.newBuilder()
                .setSignedContent(signedContentBuilder)
                .setCustomDocumentId(customDocumentId.toString())
                .build();
        return xmlDocumentAttachment;
    }

    public DiadocMessage_PostApiProtos.XmlDocumentAttachment createDocumentDraftXmlAttachment(TsCard card, UUID customDocumentId) throws Exception {
        // Draft attachments are always taken from the latest version of the outgoing formalized
        // document attachment type. If there is none, createDocumentXmlAttachment throws.
        CardAttachment cardAttachment = getLastAttachmentVersionWithType(card, "AttachmentType.outgoingFD");
        return createDocumentXmlAttachment(card, cardAttachment, customDocumentId, null);
    }


    /**
     * Posts every formalized document of the package as one locked draft message. Then, in the
     * same transaction, it updates the package sending and each document's sending. Any failure is
     * logged and wrapped in LegalDocException, and the transaction is ended without a commit.
     */
    public List<EdmSending> createPackageDocDraft(PackageDoc packageDoc, SubscriberEdm subscriberEdm) {
        Transaction tx = persistence.getTransaction();
        try {
            List<Doc> docs = packageDocService.getDocumentsByPackageDoc(packageDoc.getId(), "edm-sending");
            List<EdmSending> docEdmSendings = new ArrayList<>(docs.size());
            DiadocMessage_PostApiProtos.MessageToPost.Builder msgBuilder = DiadocMessage_PostApiProtos.MessageToPost.newBuilder()
                    .setFromBoxId(operatorEdm.getBoxId())
                    .setToBoxId(subscriberEdm.getBoxId())
                    .setIsDraft(true)
                    .setLockDraft(true);
            // A locked package gets the Full lock mode, an unlocked one gets Send.
            if (packageDoc.getLocked())
                msgBuilder.setLockMode(LockModeProtos.LockMode.Full);
            else
                msgBuilder.setLockMode(LockModeProtos.LockMode.Send);

            Map<UUID, UUID> customDocumentIds = new HashMap<>();
            for (Doc doc : docs) {
                if (isFormalizedDocument(doc)) {
                    // A document's own id serves as its custom id. That lets the loop below match
                    // message entities back to documents.
                    UUID customDocumentId = doc.getId();
                    DiadocMessage_PostApiProtos.XmlDocumentAttachment xmlDocumentAttachment = createDocumentDraftXmlAttachment(doc, customDocumentId);
                    addFormalizedAttachmentToMessage(doc, msgBuilder, xmlDocumentAttachment);
                    customDocumentIds.put(doc.getId(), customDocumentId);
                }
            }

            DiadocMessage_GetApiProtos.Message sentMsg = diadocApi.PostMessage(msgBuilder.build());

            // update entities
            EdmSending packageEdmSending = packageDoc.getEdmSending();
            packageEdmSending.setBoxId(operatorEdm.getBoxId());
            packageEdmSending.setEdmState(EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION);
            packageEdmSending.setEdmMessageId(sentMsg.getMessageId());
            packageEdmSending.setSubscriberEdm(subscriberEdm);

            // Same filter as the loop above, so customDocumentIds has an entry for every document
            // handled here.
            for (Doc doc : docs) {
                if (isFormalizedDocument(doc)) {
                    EdmSending edmSending = doc.getEdmSending();
                    // An existing sending is reused and only its message, box, state and
                    // subscriber are overwritten. A new one is linked to the package sending as
                    // its child.
                    if (edmSending == null) {
                        edmSending = metadata.create(EdmSending.class);
                        edmSending.setEdmSendingType(EdmSendingType.PACKAGE_DOCUMENT);
                        edmSending.setLocked(packageDoc.getLocked());
                        edmSending.setCard(doc);
                        edmSending.setResponseSignatureRequired(doc.getLgiSignRequired());
                        edmSending.setParentEdmSending(packageEdmSending);
                        em().persist(edmSending);
                    }
                    docEdmSendings.add(edmSending);
                    UUID customDocumentId = customDocumentIds.get(doc.getId());
                    // If no entity carries the custom id, the entity id is left as it was.
                    for (DiadocMessage_GetApiProtos.Entity entity : sentMsg.getEntitiesList()) {
                        if (customDocumentId.toString().equals(entity.getDocumentInfo().getCustomDocumentId())) {
                            edmSending.setEdmEntityId(entity.getEntityId());
                            break;
                        }
                    }
                    edmSending.setBoxId(operatorEdm.getBoxId());
                    edmSending.setEdmState(EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION);
                    edmSending.setEdmMessageId(sentMsg.getMessageId());
                    edmSending.setSubscriberEdm(subscriberEdm);
                }
            }

            log.info(String.format("Draft for package of documents %s created", packageDoc.getId()));
            tx.commit();
            return docEdmSendings;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new LegalDocException(e);
        } finally {
            tx.end();
        }
    }

    public EdmSending createDocumentDraft(TsCard card, SubscriberEdm subscriberEdm) {
        Transaction tx = persistence.getTransaction();
        try {
            // A random custom id is used only to locate this document's entity in the posted
            // message.
            UUID customDocumentId = UUID.randomUUID();
            DiadocMessage_PostApiProtos.XmlDocumentAttachment xmlDocumentAttachment = createDocumentDraftXmlAttachment(card, customDocumentId);

            DiadocMessage_PostApiProtos.MessageToPost.Builder msgBuilder = DiadocMessage_PostApiProtos.MessageToPost.newBuilder()
                    .setFromBoxId(operatorEdm.getBoxId())
                    .setToBoxId(subscriberEdm.getBoxId())
                    .setIsDraft(true)
                    .setLockDraft(true);

            addFormalizedAttachmentToMessage(card, msgBuilder, xmlDocumentAttachment);

            DiadocMessage_GetApiProtos.Message sentMsg = diadocApi.PostMessage(msgBuilder.build());

            // update entities
            EdmSending edmSending = card.getEdmSending();
            if (edmSending == null) {
                edmSending = metadata.create(EdmSending.class);
                edmSending.setEdmSendingType(EdmSendingType.DOCUMENT);
                edmSending.setLocked(false);
                edmSending.setCard(card);
                em().persist(edmSending);
            }
            for (DiadocMessage_GetApiProtos.Entity entity : sentMsg.getEntitiesList()) {
                if (customDocumentId.toString().equals(entity.getDocumentInfo().getCustomDocumentId())) {
                    edmSending.setEdmEntityId(entity.getEntityId());
                    break;
                }
            }
            edmSending.setBoxId(operatorEdm.getBoxId());
            edmSending.setEdmState(EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION);
            edmSending.setEdmMessageId(sentMsg.getMessageId());
            edmSending.setSubscriberEdm(subscriberEdm);

            log.info(String.format("Draft for document %s created", customDocumentId));
            tx.commit();

            return edmSending;
        } catch (Exception e) {
            log.error(String.format("Document draft creation failed for card %s", getIdWithInstanceName(card)));
            log.error(ExceptionUtils.getStackTrace(e));
            throw new LegalDocException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * Chooses the message section from the document kind. Only AccountDoc cards with one of the
     * listed kinds are accepted. Any other card, or a missing kind, throws before anything is
     * posted.
     */
    protected void addFormalizedAttachmentToMessage(Card card, DiadocMessage_PostApiProtos.MessageToPost.Builder messageBuilder, DiadocMessage_PostApiProtos.XmlDocumentAttachment xmlDocumentAttachment) {
        DocKind docKind = card instanceof AccountDoc ? ((AccountDoc) card).getDocKind() : null;
        if (docKind != null) {
            if (LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID.equals(docKind.getId()))
                messageBuilder.addXmlTorg12SellerTitles(xmlDocumentAttachment);
            else if (LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID.equals(docKind.getId()))
                messageBuilder.addXmlAcceptanceCertificateSellerTitles(xmlDocumentAttachment);
            else if (LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID.equals(docKind.getId())
                    || LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID.equals(docKind.getId())
                    || LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID.equals(docKind.getId())
                    || LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID.equals(docKind.getId()))
                messageBuilder.addUniversalTransferDocumentSellerTitles(xmlDocumentAttachment);
            else if (LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID.equals(docKind.getId())
                    || LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID.equals(docKind.getId())
                    || LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID.equals(docKind.getId())
                    || LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID.equals(docKind.getId()))
                messageBuilder.addInvoices(xmlDocumentAttachment);
            else
                throw new RuntimeException("Card is not supported to send");
        } else {
            throw new RuntimeException("Card is not supported to send");
        }
    }

}
