package com.telsaria.thesis.core.legaldocintegration.diadoc;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.Proto.Docflow.AttachmentProtos;
import Diadoc.Api.Proto.Docflow.DocflowApiProtos;
import Diadoc.Api.Proto.Docflow.DocflowProtos;
import Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos;
import Diadoc.Api.Proto.Docflow.RecipientSignatureRejectionDocflowProtos;
import Diadoc.Api.Proto.DocumentIdProtos;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.LockModeProtos;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.LegalDocApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocDocCreator;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocDocCreatorDelegate;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocDocCreatorProvider;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocPackageDocCreator;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocPackageDocCreatorDelegate;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocPackageDocCreatorProvider;
import com.telsaria.thesis.utils.GetTx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.inject.Inject;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("ts_TsDiadocApi")
@Scope("prototype")
public class TsDiadocApi implements LegalDocApi {
    private static Log log = LogFactory.getLog(TsDiadocApi.class);

    protected final DiadocApi diadocApi;

    protected OperatorEdm operatorEdm;

    @Inject
    protected Persistence persistence;

    /**
     * Fetches docflows for all given documents in one batch request for the operator's box.
     */
    protected List<DocumentWithDocflowProtos.DocumentWithDocflow> loadDocumentDocflowsByDocuments(List<DocumentProtos.Document> documents) throws IOException {
        DocflowApiProtos.GetDocflowBatchRequest.Builder builder = DocflowApiProtos.GetDocflowBatchRequest.newBuilder();

        for (DocumentProtos.Document document : documents) {
            DocflowApiProtos.GetDocflowRequest.Builder request = DocflowApiProtos.GetDocflowRequest.newBuilder()
                    .setDocumentId(DocumentIdProtos.DocumentId.newBuilder()
                            .setEntityId(document.getEntityId())
                            .setMessageId(document.getMessageId())
                            .build())
                    .setLastEventId("");
            builder.addRequests(request);
        }

        DocflowApiProtos.GetDocflowBatchRequest request = builder.build();
        DocflowApiProtos.GetDocflowBatchResponse response = diadocApi.GetDocflows(operatorEdm.getBoxId(), request);
        return response.getDocumentsList();
    }

    /**
     * Returns the first parallel state that ends with the activity name; for example "Draft,
     * Edm_Signing" with "Signing" gives "Edm_Signing". A blank state is returned as is, and null
     * is returned when no state matches.
     */
    protected String getFullEdmActivityName(String cardState,
                                             String edmActivityName) {
        if (StringUtils.isBlank(cardState))
            return cardState;
        Iterable<String> parallelStates =
                Splitter.on(",").trimResults().split(cardState);
        for (String state : parallelStates) {
            if (state.endsWith(edmActivityName))
                return state;
        }
        return null;
    }

    protected String getSignatureRejectionComment(EdmSending edmSending, DocflowProtos.Docflow docflow) throws IOException {
        RecipientSignatureRejectionDocflowProtos.RecipientSignatureRejectionDocflow rejectionDocflow = null;
        // Only these three docflow kinds carry a recipient rejection; for any other kind the
        // result is null.
        if (docflow.hasXmlBilateralDocflow()) {
            rejectionDocflow = docflow.getXmlBilateralDocflow().getRecipientSignatureRejectionDocflow();
        } else if (docflow.hasOutboundUniversalTransferDocumentDocflow()) {
            rejectionDocflow = docflow.getOutboundUniversalTransferDocumentDocflow().getRecipientSignatureRejectionDocflow();
        } else if (docflow.hasBilateralDocflow()) {
            rejectionDocflow = docflow.getBilateralDocflow().getRecipientSignatureRejectionDocflow();
        }
        if (rejectionDocflow != null) {
            AttachmentProtos.SignedAttachment rejectionAttachment = rejectionDocflow.getRecipientSignatureRejectionAttachment();
            AttachmentProtos.Attachment attachment = rejectionAttachment.getAttachment();
            if (attachment != null) {
                byte[] rejectionBytes = diadocApi.GetEntityContent(operatorEdm.getBoxId(), edmSending.getEdmMessageId(), attachment.getEntity().getEntityId());
                String fileName = attachment.getAttachmentFilename();
                // With no file name the content is read as plain text in the platform default
                // charset. XML files are parsed for the error message, and any other name gives
                // null.
                if (StringUtils.isBlank(fileName))
                    return new String(rejectionBytes);
                if (StringUtils.endsWith(fileName.toLowerCase(), ".xml"))
                    return diadocApi.ParseSignatureRejectionXml(rejectionBytes).getErrorMessage();
            }
        }
        return null;
    }

    /**
     * Card state can hold several parallel states separated by commas. A state matches if it
     * equals the requested state or ends with "_" plus it; for example "Edm_Sent" matches "Sent",
     * while "EdmSent" does not.
     */
    protected boolean isCardInOneOfEdmSendingStates(TsCard card, String... states) {
        if (StringUtils.isNotBlank(card.getState())) {
            Iterable<String> parallelStates =
                    Splitter.on(",").trimResults().split(card.getState());
            for (String parallelState : parallelStates) {
                for (String state : states) {
                    if (state.equals(parallelState) ||
                            StringUtils.endsWith(parallelState, '_' + state))
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<Doc> checkInboundDocs() {
        return loadFilteredDocs(
                AppBeans.getPrototype("ts_DiadocInboundPackageDocCreatorDelegate", operatorEdm),
                AppBeans.getPrototype("ts_DiadocInboundDocCreatorDelegate", operatorEdm),
                "afterIndexKey",
                "Any.Inbound",
                "lastInboundDate");
    }

    /**
     * The two key arguments name operator settings: one holds the saved index key to resume from,
     * and the other holds the last inbound date passed on to the document query.
     */
    protected List<Doc> loadFilteredDocs(DiadocPackageDocCreatorDelegate packageDocDelegate,
                                              DiadocDocCreatorDelegate delegate,
                                              String afterIndexKeyP,
                                              String filterCategory,
                                              String lastInboundDate) {
        List<DocumentProtos.Document> documents = getDocuments(filterCategory,
                operatorEdm.getValue(afterIndexKeyP),
                operatorEdm.getValue(lastInboundDate));
        if (CollectionUtils.isEmpty(documents))
            return Collections.emptyList();
        List<List<DocumentProtos.Document>> groupedDocuments = groupDocumentsByMessage(documents);
        return createDocs(packageDocDelegate, delegate, groupedDocuments, afterIndexKeyP);
    }

    protected List<Doc> createDocs(DiadocPackageDocCreatorDelegate packageDocDelegate,
                                        DiadocDocCreatorDelegate delegate,
                                        List<List<DocumentProtos.Document>> documentsByMessages,
                                        String afterIndexKeyP) {
        List<Doc> createdDocs = Lists.newArrayList();
        List<String> handledInboundDocumentTypes = getInboundDocumentTypes();
        DocumentProtos.Document lastHandledDocument = null;

        for (List<DocumentProtos.Document> messageDocuments : documentsByMessages) {
            if (!isNeedToCreatePackageDoc(messageDocuments)) {
                boolean docCreationInterrupted = false;
                for (DocumentProtos.Document document : messageDocuments) {
                    try {
                        Doc doc = createDoc(handledInboundDocumentTypes, delegate, document);
                        if (doc != null)
                            createdDocs.add(doc);
                        // Set per document so that a failure part way through a non-package
                        // message still records progress up to the last document that was created.
                        lastHandledDocument = document;
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        log.error(ExceptionUtils.getStackTrace(e));
                        docCreationInterrupted = true;
                        break;
                    }
                }
                if (docCreationInterrupted)
                    break;
            } else {
                try {
                    PackageDoc packageDoc =
                            createPackageDoc(handledInboundDocumentTypes, packageDocDelegate, delegate, messageDocuments);
                    if (packageDoc != null) {
                        createdDocs.add(packageDoc);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    log.error(ExceptionUtils.getStackTrace(e));
                    break;
                }
            }
            // This runs after a message is handled, including a package message that returned null
            // (unhandled types or no creator); such a message counts as handled and is not retried
            // on the next poll. A break above skips it, so the index stays at the last good
            // document.
            lastHandledDocument = messageDocuments.get(messageDocuments.size() - 1);
        }
        // The stored index key is the resume point for the next poll; it only advances past
        // documents that were handled, so a failure leaves the failing document to be fetched
        // again. Because groups are sorted by creation time, not index key, the saved key is the
        // key of the last group's last document, not necessarily the largest key seen.
        if (afterIndexKeyP != null && lastHandledDocument != null)
            operatorEdm.setValue(afterIndexKeyP ,lastHandledDocument.getIndexKey());
        return createdDocs;
    }

    protected boolean isNeedToCreatePackageDoc(List<DocumentProtos.Document> messageDocuments) {
        boolean singleAsPackage = Boolean.valueOf(AppContext.getProperty("thesis.diadoc.singleIncomingMessageDocumentAsPackage"));
        // A package is made only in full-lock mode, and then either for several documents or, if
        // the property is set, also for a single one. Properties that are missing or not "true"
        // read as false.
        return isFullLockMode(messageDocuments) && (messageDocuments.size() > 1 || singleAsPackage);
    }

    protected boolean isFullLockMode(List<DocumentProtos.Document> messageDocuments) {
        boolean allIncomingMessagesAsLocked = Boolean.valueOf(AppContext.getProperty("thesis.diadoc.allIncomingMessagesAsLocked"));
        // Only the first document's lock mode is checked, so the whole message follows it; the
        // property turns on full-lock handling for every message.
        return allIncomingMessagesAsLocked || (LockModeProtos.LockMode.Full.equals(messageDocuments.get(0).getLockMode()));
    }

    protected PackageDoc createPackageDoc(List<String> handledInboundDocumentTypes,
                                                  DiadocPackageDocCreatorDelegate packageDocDelegate,
                                                  DiadocDocCreatorDelegate delegate,
                                                  List<DocumentProtos.Document> messageDocuments) throws Exception {
        Set<String> documentTypes = getDocumentTypes(messageDocuments);
        // A package is all or nothing: if any document type is unhandled, the whole message is
        // skipped and none of its documents are created.
        if (!handledInboundDocumentTypes.containsAll(documentTypes)) {
            Set<String> unhandledDocumentTypes = new HashSet<>(documentTypes);
            unhandledDocumentTypes.removeAll(handledInboundDocumentTypes);
            log.warn(String.format("EDM inbound message '%s' with %s documents contains unhandled document types (%s) - skip this message",
                    messageDocuments.get(0).getMessageId(), messageDocuments.size(), StringUtils.join(unhandledDocumentTypes, ", ")));
            return null;
        }

        // Creation runs in its own transaction per package so a failure rolls back only this
        // package; tx.end() in finally rolls back when commit was not reached, including the early
        // null return.
        Transaction tx = persistence.createTransaction();
        try {
            DiadocPackageDocCreator diadocPackageDocCreator =
                    getDiadocPackageDocCreator(packageDocDelegate, delegate, messageDocuments);
            if (diadocPackageDocCreator == null) {
                log.warn(String.format("DiadocPackageDocCreator not found for EDM inbound message '%s' with %s documents - skip this message",
                        messageDocuments.get(0).getMessageId(), messageDocuments.size()));
                return null;
            }
            PackageDoc packageDoc = diadocPackageDocCreator.createPackageDoc(messageDocuments);
            tx.commit();
            return packageDoc;
        } finally {
            tx.end();
        }
    }

    protected Doc createDoc(List<String> handledInboundDocumentTypes,
                            DiadocDocCreatorDelegate delegate,
                            DocumentProtos.Document document) throws Exception {
        String documentTypeNamedId = document.getTypeNamedId();
        if (!handledInboundDocumentTypes.contains(documentTypeNamedId)) {
            log.warn(String.format("EDM inbound message '%s' contains unhandled document type (%s)  - skip this document",
                    StringUtils.defaultString(document.getMessageId()), StringUtils.defaultString(documentTypeNamedId)));
            return null;
        }
        // One transaction per document so that a failure in one document does not undo documents
        // already committed.
        Transaction tx = persistence.createTransaction();
        try {
            DiadocDocCreator diadocDocCreator =
                    getDiadocDocCreator(delegate, documentTypeNamedId);
            if (diadocDocCreator == null) {
                log.warn(String.format("DiadocDocCreator not found for '%s' document type - skip this document",
                        documentTypeNamedId));
                return null;
            }
            Doc doc = diadocDocCreator.createDoc(document);
            tx.commit();
            return doc;
        } finally {
            tx.end();
        }
    }

    protected Set<String> getDocumentTypes(List<DocumentProtos.Document> documents) {
        HashSet<String> typesSet = new HashSet<>();
        for (DocumentProtos.Document document : documents) {
            typesSet.add(document.getTypeNamedId());
        }
        return typesSet;
    }

    /**
     * Collects documents sharing a message id into one list per message. Every list has at least
     * one document, which the callers rely on when they read element 0.
     */
    protected List<List<DocumentProtos.Document>> groupDocumentsByMessage(List<DocumentProtos.Document> documents) {
        HashMap<String, List<DocumentProtos.Document>> groupedMap = new HashMap<>();
        for (DocumentProtos.Document document : documents) {
            if (!groupedMap.containsKey(document.getMessageId())) {
                List<DocumentProtos.Document> list = new ArrayList<DocumentProtos.Document>();
                list.add(document);
                groupedMap.put(document.getMessageId(), list);
            } else {
                groupedMap.get(document.getMessageId()).add(document);
            }
        }
        List groupedList = new ArrayList(groupedMap.values());
        // Groups are ordered by the creation time of their first document so messages are handled
        // oldest first; documents keep the order in which the service returned them.
        Collections.sort(groupedList, new Comparator<List<DocumentProtos.Document>>() {
            @Override
            public int compare(List<DocumentProtos.Document> e1, List<DocumentProtos.Document> e2) {
                Long e1t = e1.get(0).getCreationTimestampTicks();
                Long e2t = e2.get(0).getCreationTimestampTicks();
                return e1t.compareTo(e2t);
            }
        });
        return groupedList;
    }

    protected List<String> getInboundDocumentTypes() {
        return Lists.newArrayList(
                        "Nonformalized",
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
                        "Invoice", "InvoiceRevision",
                        "InvoiceCorrection",
                        "InvoiceCorrectionRevision");
    }

    protected DiadocDocCreator getDiadocDocCreator(DiadocDocCreatorDelegate delegate,
                                                   String documentType) {
        DiadocDocCreator docCreator =
                AppBeans.get(DiadocDocCreatorProvider.class).getDocCreator(delegate, this, operatorEdm, documentType);
        return docCreator;
    }

    protected DiadocPackageDocCreator getDiadocPackageDocCreator(DiadocPackageDocCreatorDelegate packageDelegate,
                                                                 DiadocDocCreatorDelegate delegate,
                                                                 List<DocumentProtos.Document> documents) {
        DiadocPackageDocCreator docCreator =
                AppBeans.get(DiadocPackageDocCreatorProvider.class)
                        .getPackageDocCreator(packageDelegate, delegate, this, operatorEdm, documents);
        return docCreator;
    }

    protected List<EdmSending> loadEdmSendings(final EdmState edmState) {
        return GetTx.call(new Transaction.Callable<List<EdmSending>>() {
            @Override
            public List<EdmSending> call(EntityManager em) {
                // Only sendings for this operator's box are loaded.
                List<EdmSending> result = em().createQuery(
                        "select d from ts$EdmSending d " +
                            "where d.edmState = :edmState " +
                            "and d.boxId = :boxId",
                        EdmSending.class)
                        .setParameter("edmState", edmState.getId())
                        .setParameter("boxId", operatorEdm.getBoxId())
                        .setViewName("with-card")
                        .getResultList();
                log.info(String.format("%s EDM sendings in state '%s' loaded", result.size(), edmState.toString()));
                return result;
            }
        });
    }

    protected List<EdmSending> loadEdmSendingsWithCardState(final EdmState edmState,
                                                            final List<? extends EdmSendingType> edmSendingTypes,
                                                            final String cardState) {
        // A limit of -1 loads all matching sendings.
        return loadEdmSendingsWithCardState(edmState, edmSendingTypes, cardState, -1);
    }

    protected List<Doc> loadDocWithEdmState(final String cardState,
                                                       final boolean withDocInPackage,
                                                       final int resultLimit) {
        return loadDocWithEdmState(
                Lists.newArrayList(cardState), withDocInPackage, resultLimit);
    }

    protected List<Doc> loadDocWithEdmState(final List<String> cardStates,
                                                       final boolean withDocInPackage,
                                                       final int resultLimit) {
        // An empty list would produce an empty "()" condition, so it is rejected up front.
        if (CollectionUtils.isEmpty(cardStates))
            throw new IllegalArgumentException("cardStates parameter size must be greater than 0");

        final String[] cardStatesAr = cardStates.toArray(new String[0]);

        List<Doc> docsResult = GetTx.call(new Transaction.Callable<List<Doc>>() {
            @Override
            public List<Doc> call(EntityManager em) {
                StringBuilder queryStrSb = new StringBuilder();
                queryStrSb.append("select d from df$Doc d where (");
                // One numbered parameter per state, joined with OR, for example "d.state like
                // :cardState0 or d.state like :cardState1".
                for (int cnt=0; cnt<cardStates.size(); cnt++) {
                    queryStrSb.append("d.state like :cardState").append(cnt);
                    if (cnt<cardStates.size()-1)
                        queryStrSb.append(" or ");
                }
                queryStrSb.append(")");
                if (!withDocInPackage)
                    queryStrSb.append(" and d.packageDoc is null");
                TypedQuery<Doc> q =
                        em().createQuery(queryStrSb.toString(), Doc.class)
                                .setViewName("local-with-doc-kind");
                int cnt = 0;
                for (String cardState : cardStates)
                    q.setParameter("cardState" + cnt++, "%" + cardState + ",%");
                // A limit of zero or less means no limit. The limit applies before the in-memory
                // filtering, so fewer rows than the limit may come back.
                if (resultLimit > 0) {
                    q.setMaxResults(resultLimit);
                }
                List<Doc> result = q.getResultList();
                if (resultLimit > 0)
                    log.info(String.format("%s cards in EDM states '%s' loaded (limit %s)",
                            result.size(), StringUtils.join(cardStatesAr, ", "), resultLimit));
                else
                    log.info(String.format("%s cards in EDM states '%s' loaded", result.size(),
                            StringUtils.join(cardStatesAr, ", ")));
                return result;
            }
        });

        List<Doc> finalResult = new ArrayList<>();
        // The LIKE pattern over-matches (any state containing the name), so only cards where a
        // comma-separated state equals a requested state or ends with "_" plus it are kept.
        for (Doc doc : docsResult) {
            if (isCardInOneOfEdmSendingStates(doc, cardStatesAr))
                finalResult.add(doc);
        }

        return finalResult;
    }

    protected List<EdmSending> loadEdmSendingsWithCardState(final EdmState edmState,
                                                            final List<? extends EdmSendingType> edmSendingTypes,
                                                            final String cardState,
                                                            final int resultLimit) {

        return loadEdmSendingsWithCardState(edmState, edmSendingTypes, Lists.newArrayList(cardState), resultLimit);
    }

    protected List<EdmSending> loadEdmSendingsWithCardState(final EdmState edmState,
                                                            final List<? extends EdmSendingType> edmSendingTypes,
                                                            final List<String> cardStates,
                                                            final int resultLimit) {

        if (CollectionUtils.isEmpty(cardStates))
            throw new IllegalArgumentException("cardStates parameter size must be greater than 0");

        final String[] cardStatesAr = cardStates.toArray(new String[0]);

        // Sending types are compared by their stored integer ids in the IN clause.
        final List<Integer> edmSendingTypeIds = new ArrayList<>(edmSendingTypes.size());
        for (EdmSendingType edmSendingType : edmSendingTypes)
            edmSendingTypeIds.add(edmSendingType.getId());

        List<EdmSending> sendingsResult = GetTx.call(new Transaction.Callable<List<EdmSending>>() {
            @Override
            public List<EdmSending> call(EntityManager em) {
                StringBuilder queryStrSb = new StringBuilder();
                queryStrSb.append("select d from ts$EdmSending d ");
                queryStrSb.append("   where d.edmState = :edmState ");
                queryStrSb.append("   and d.edmSendingType in :sendingTypes ");
                queryStrSb.append("   and d.boxId = :boxId ");
                queryStrSb.append("   and (");
                for (int cnt=0; cnt<cardStates.size(); cnt++) {
                    queryStrSb.append("d.card.state like :cardState").append(cnt);
                    if (cnt<cardStates.size()-1)
                        queryStrSb.append(" or ");
                }
                queryStrSb.append(")");
                TypedQuery<EdmSending> q =
                        em().createQuery(queryStrSb.toString(), EdmSending.class)
                        .setParameter("edmState", edmState.getId())
                        .setParameter("sendingTypes", edmSendingTypeIds)
                        .setParameter("boxId", operatorEdm.getBoxId())
                        .setViewName("with-card");
                int cnt = 0;
                for (String cardState : cardStates) {
                    q.setParameter("cardState" + cnt++, "%" + cardState + ",%");
                }
                if (resultLimit > 0) {
                    q.setMaxResults(resultLimit);
                }
                List<EdmSending> result = q.getResultList();
                if (resultLimit > 0)
                    log.info(String.format("%s EDM sendings in state '%s' with card states '%s' loaded " +
                                    "for selected EDM sending types (limit %s)",
                            result.size(), edmState.toString(), StringUtils.join(cardStatesAr, ", "), resultLimit));
                else
                    log.info(String.format("%s EDM sendings in state '%s' with card states '%s' loaded " +
                                    "for selected EDM sending types",
                            result.size(), edmState.toString(), StringUtils.join(cardStatesAr, ", ")));
                return result;
            }
        });

        List<EdmSending> finalResult = new ArrayList<>();
        for (EdmSending edmSending : sendingsResult) {
            if (isCardInOneOfEdmSendingStates(edmSending.getCard(), cardStatesAr))
                finalResult.add(edmSending);
        }

        return finalResult;
    }

}
