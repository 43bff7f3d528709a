/*
 * Connects one configured EDM operator account to a Diadoc box and drives the document-exchange
 * side of card workflows. The constructor authenticates a Diadoc client. The public entry points
 * send outgoing documents or package drafts, prepare formalized drafts for signing, post response
 * signatures, and poll incoming documents, docflow events and counteragents. Polling methods
 * select EdmSending rows or cards by their edmState and by names inside the card's comma-separated
 * state string, query Diadoc, merge entity changes, and signal the matching jBPM execution with a
 * transition such as Ok, Error, Signed or Refused. Process variables written once a send is
 * confirmed, including per-document maps for packages, are read back by the steps that wait for
 * confirmations, receipts and recipient signatures. Resume positions are kept on the operatorEdm
 * entity, and remote paging or polling runs through getAsyncOperationResult under a configurable
 * timeout.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.DocumentZipResult;
import Diadoc.Api.DocumentsFilter;
import Diadoc.Api.GeneratedFile;
import Diadoc.Api.PrintFormResult;
import Diadoc.Api.Proto.AsyncMethodResultProtos;
import Diadoc.Api.Proto.CloudSignProtos;
import Diadoc.Api.Proto.CounteragentProtos;
import Diadoc.Api.Proto.Docflow.AttachmentProtos;
import Diadoc.Api.Proto.Docflow.DocflowApiProtos;
import Diadoc.Api.Proto.Docflow.DocflowProtos;
import Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos;
import Diadoc.Api.Proto.Docflow.InvoiceDocflowProtos;
import Diadoc.Api.Proto.Docflow.RecipientSignatureRejectionDocflowProtos;
import Diadoc.Api.Proto.Docflow.XmlBilateralDocflowProtos;
import Diadoc.Api.Proto.DocumentIdProtos;
import Diadoc.Api.Proto.DocumentTypeProtos;
import Diadoc.Api.Proto.Documents.DocumentProtos.Document;
import Diadoc.Api.Proto.Documents.DocumentProtos.RevocationStatus;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.Events.DiadocMessage_GetApiProtos;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.DocumentSignature;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MessagePatchToPost;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.RecipientTitleAttachment;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.RequestedSignatureRejection;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.SignedContent;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.XmlSignatureRejectionAttachment;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos;
import Diadoc.Api.Proto.Invoicing.SignatureRejectionInfoProtos;
import Diadoc.Api.Proto.Invoicing.SignerProtos;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos;
import Diadoc.Api.Proto.LockModeProtos;
import Diadoc.Api.Proto.OrganizationProtos;
import Diadoc.Api.Proto.TimeBasedFilterProtos;
import Diadoc.Api.Proto.TimestampProtos;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.AttachmentWorker;
import com.telsaria.thesis.core.app.CardCommentService;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.app.NumerationWorker;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.app.SignatureWorker;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.app.legaldoc.OperatorEdmTools;
import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.EdmDocumentEvent;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.CardCommentType;
import com.telsaria.thesis.core.enums.DocLgiSigningStatus;
import com.telsaria.thesis.core.enums.EdmDocumentEventType;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.global.cardcommentcreator.UserCardCommentCreator;
import com.telsaria.thesis.core.legaldocintegration.LegalDocApi;
import com.telsaria.thesis.core.legaldocintegration.LegalDocException;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignatureInfo;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignedAttachmentInfo;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocDocCreator;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocDocCreatorDelegate;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocDocCreatorProvider;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocPackageDocCreator;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocPackageDocCreatorDelegate;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocPackageDocCreatorProvider;
import com.telsaria.thesis.core.legaldocintegration.diadoc.sending.DiadocSendingManager;
import com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.BuyerTitleGenerator;
import com.telsaria.thesis.utils.GetTx;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.app.WfWorkerAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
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
import javax.mail.internet.ParseException;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.jbpm.api.Execution;
import org.jbpm.api.ExecutionService;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance. This matters because the constructor binds
 * an instance to one operator's credentials, box id and authenticated client, so instances for
 * different operators must not be shared.
 */
@Component(TsDiadocApi.NAME)
@Scope("prototype")
public class TsDiadocApi implements LegalDocApi {

    public final static String NAME = "ts_TsDiadocApi";

    private static Log log = LogFactory.getLog(TsDiadocApi.class);

    /**
     * Signed title files received from Diadoc and signature rejection files are both stored with
     * the xml extension. The EDM archive is stored under a fixed zip file name, while the name
     * shown on the card comes from the message pack.
     */
    protected static String FD_ATTACHMENT_EXT = "xml";
    protected static String BUYER_TITLE_ATTACHMENT_EXT = FD_ATTACHMENT_EXT;
    protected static String SIGNATURE_REJECTION_ATTACHMENT_EXT = FD_ATTACHMENT_EXT;
    protected static String EDM_ARCHIVE_ATTACHMENT_EXT = "zip";
    protected static String EDM_ARCHIVE_ATTACHMENT_NAME = "edm_archive.zip";
    /**
     * Fallback batch size for inbound documents. getInboundDocProcessingLimit uses it when the
     * property is missing, is not a number, or is below 1.
     */
    protected static Integer INBOUND_DOC_PROCESSING_DEFAULT_LIMIT = 200;
    /**
     * Fallback for the number of docflow events fetched per poll. getDocflowEventsProcessingLimit
     * applies it under the same rules as the inbound limit.
     */
    protected static Integer DOCFLOW_EVENTS_PROCESSING_DEFAULT_LIMIT = 400;
    /**
     * Largest page requested from GetDocuments in one call. getDocuments asks for min(remaining,
     * 100) per page, so a processing limit of 250 is fetched as pages of 100, 100 and 50.
     */
    protected static Integer INBOUND_DOC_API_FILTER_LIMIT = 100;
    /**
     * Result caps for the three preparation queries run by prepareDocs. Each cap is returned by an
     * overridable getter and passed to setMaxResults, which runs before the in-memory state
     * filter, so a run can return fewer rows than the cap.
     */
    protected static Integer PROCESS_SIGNING_ATTACHMENTS_GENERATION_REQUIRED_DOCUMENTS_LIMIT = 200;
    protected static Integer PROCESS_PREPARATION_REQUIRED_DOCUMENTS_LIMIT = 200;
    protected static Integer PROCESS_SENDING_PREPARATION_REQUIRED_DOCUMENTS_LIMIT = 200;

    /**
     * Card comments longer than this are cut to this many characters and get "..." appended, so a
     * stored comment can be up to 8003 characters long.
     */
    protected static int MAX_COMMENT_LENGTH = 8000;

    /**
     * Authenticated client created once in the constructor. Every remote call of this instance
     * goes through it, using the session of the operator login used there.
     */
    protected final DiadocApi diadocApi;

    /**
     * Supplies the box id that scopes every query and remote call. loadEdmDocumentEvents and
     * createDocs write resume keys into it through setValue, but this class never merges the
     * entity, so storing those values is up to whoever holds it.
     */
    protected OperatorEdm operatorEdm;

    @Inject
    protected SignatureWorker signatureWorker;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected Metadata metadata;

    @Inject
    protected LegalDocIntegrationApi legalDocIntegrationApi;

    @Inject
    protected Persistence persistence;

    @Inject
    protected AttachmentWorker attachmentWorker;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected NumerationWorker numerationWorker;

    @Inject
    protected WfEngineAPI wfEngine;

    @Inject
    protected WfWorkerAPI wfWorkerAPI;

    @Inject
    protected Messages messages;

    @Inject
    protected DiadocSendingManager diadocSendingManager;

    @Inject
    protected DiadocContractorWorker diadocContractorWorker;

    @Inject
    protected PackageDocService packageDocService;

    @Inject
    protected CardCommentService cardCommentService;

    protected Map<String, DiadocDocCreator> diadocDocCreatorMap = Maps.newHashMap();

    protected OrganizationProtos.Organization currentDiadocOrganization;

    /**
     * Read once at construction. When true, both setSignature helpers ask Diadoc to apply a test
     * signature and do not set the stored signature bytes on the content.
     */
    protected boolean useTestSignature;


    /**
     * The test-signature flag is read before the client is built. Checked exceptions from client
     * creation and login are rethrown as LegalDocException, so an instance either holds an
     * authenticated client or is not created at all.
     */
    public TsDiadocApi(String apiClientId, String url, String proxyHost, String proxyPort, OperatorEdm operatorEdm) {
        this.operatorEdm = operatorEdm;
        // Comparing from the literal side means a missing property yields false instead of a
        // NullPointerException; any casing of "true" turns the switch on.
        this.useTestSignature = "true".equalsIgnoreCase(AppContext.getProperty("legaldoc.useTestSignature"));
        try {
            this.diadocApi = createDiadocApi(apiClientId, url, proxyHost, proxyPort, operatorEdm);
        } catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
            throw new LegalDocException(e);
        }
    }

    /**
     * Builds the client, applies an optional proxy and optional connection and socket timeouts
     * from application properties, then logs in. The parameter names are Apache HttpClient keys,
     * and the timeouts are passed as the parsed integers without conversion.
     */
    protected DiadocApi createDiadocApi(String apiClientId, String url, String proxyHost, String proxyPort, OperatorEdm operatorEdm)
            throws IOException, NoSuchAlgorithmException, KeyManagementException {
        DiadocApi diadocApi = new DiadocApi(apiClientId, url);
        // A proxy is applied only when both host and port are supplied. With just one of them the
        // client connects directly, and the log line below reports a connection without proxy.
        boolean isProxyUsed = proxyHost != null && proxyPort != null;
        if (isProxyUsed) {
            // Integer.valueOf throws NumberFormatException for a non-numeric port. That exception
            // is not among those the constructor wraps, so it propagates unchanged to whoever
            // creates the bean.
            HttpHost proxy = new HttpHost(proxyHost, Integer.valueOf(proxyPort), "http");
            diadocApi.setHttpParameter("http.route.default-proxy", proxy);
        }
        // Each timeout is set only when its property exists, so an absent property leaves the
        // client's own default in place; a non-numeric value throws NumberFormatException.
        String connectionTimeout = AppContext.getProperty("diadoc.api_connection_timeout");
        if (connectionTimeout != null) {
            diadocApi.setHttpParameter("http.connection.timeout", Integer.valueOf(connectionTimeout));
        }
        String socketTimeout = AppContext.getProperty("diadoc.api_socket_timeout");
        if (socketTimeout != null) {
            diadocApi.setHttpParameter("http.socket.timeout", Integer.valueOf(socketTimeout));
        }
        // The stored password is decrypted through OperatorEdmTools right before Authenticate. A
        // wrong login or password fails here, inside construction, rather than on the first remote
        // call.
        diadocApi.Authenticate(operatorEdm.getLogin(),
                AppBeans.get(OperatorEdmTools.class).decryptPassword(operatorEdm.getPassword()));

        if (isProxyUsed) {
            log.info("Connected (with proxy): " + operatorEdm.getLogin());
        } else {
            log.info("Connected: " + operatorEdm.getLogin());
        }
        return diadocApi;
    }

    public DiadocApi getDiadocApi() {
        return diadocApi;
    }

    /**
     * Sends one prepared document. Formalized content prepared earlier as a Diadoc draft is sent
     * by sending that draft, while any other attachment is uploaded and posted as a new message.
     * Every failure, including missing signature details, becomes a LegalDocException.
     */
    @Override
    public void sendWaitingDoc(EdmSending edmSending, SubscriberEdm subscriberEdm) {
        try {
            TsCard waitingCard = edmSending.getCard();
            // The signature details choose both the attachment to send and the signature to send
            // with it. Without them there is nothing to sign the content with, so the send stops
            // here.
            EdmSignatureDetails edmSignatureDetails = loadEdmSignatureDetails(waitingCard);
            if (edmSignatureDetails == null) {
                throw new RuntimeException("Unable to find card signature data");
            }
            CardAttachment attachment = edmSignatureDetails.getAttachment();
            // An outgoingFD attachment means the document went through createDocumentDraft and
            // PrepareDocumentsToSign. The sending therefore already carries the draft's box and
            // message ids, which sendFormalizedDocumentDraft needs to address the draft.
            if ("AttachmentType.outgoingFD".equals(attachment.getAttachType().getCode())) {
                sendFormalizedDocumentDraft(edmSending, edmSignatureDetails, subscriberEdm);
            } else {
                sendNonFormalizedDocument(edmSending, edmSignatureDetails, subscriberEdm);
            }
            log.info("Waiting doc sent: " + getIdWithInstanceName(waitingCard));
        } catch (Exception e) {
            throw new LegalDocException(e);
        }
    }

    /**
     * Sends a package as its existing Diadoc draft when every child is formalized and the package
     * is unlocked, and otherwise posts a new message. Afterwards the parent and all children are
     * moved to the sending-check state and point at the resulting message.
     */
    @Override
    public void sendWaitingPackageDoc(EdmSending edmSending, SubscriberEdm subscriberEdm) {
        try {
            TsCard waitingCard = edmSending.getCard();
            List<EdmSending> childEdmSendings = loadChildEdmSendings(edmSending);

            // isDraftSending stays true only if no child carries a non-formalized attachment, and
            // isDraftExists becomes true once any child is formalized. For children [FD, FD] the
            // draft is sent; for [FD, non-FD] a message is posted and the old draft is recycled
            // afterwards.
            boolean isDraftExists = false;
            boolean isDraftSending = true;
            List<Card> docs = new ArrayList<>(childEdmSendings.size());
            for (EdmSending childEdmSending : childEdmSendings) {
                docs.add(childEdmSending.getCard());
            }
            // Details are keyed by card id so sendPackageDoc and sendPackageDocDraft can find each
            // child sending's signature. A child without details makes those methods throw before
            // anything is posted to Diadoc.
            Map<UUID, EdmSignatureDetails> docsEdmSignatureDetails = new HashMap<>();
            List<EdmSignatureDetails> edmSignatureDetailsList = loadEdmSignatureDetailsList(docs);
            for (EdmSignatureDetails docEdmSignatureDetails : edmSignatureDetailsList) {
                docsEdmSignatureDetails.put(docEdmSignatureDetails.getCard().getId(), docEdmSignatureDetails);
                if (!"AttachmentType.outgoingFD".equals(docEdmSignatureDetails.getAttachment().getAttachType().getCode())) {
                    isDraftSending = false;
                } else {
                    isDraftExists = true;
                }
            }

            // A locked package skips the draft path and is posted as a message with LockMode.Full.
            // Because isDraftExists can still be true in that case, the draft left over from
            // preparation is recycled below.
            if (isDraftSending && edmSending.getLocked()) {
                isDraftSending = false;
            }

            DiadocMessage_GetApiProtos.Message sentMsg;
            if (isDraftSending) {
                sentMsg = sendPackageDocDraft(edmSending, childEdmSendings,
                        docsEdmSignatureDetails, subscriberEdm);
            } else {
                sentMsg = sendPackageDoc(edmSending, childEdmSendings,
                        docsEdmSignatureDetails, subscriberEdm);
            }
            log.info("Waiting package of documents sent: " + getIdWithInstanceName(waitingCard));

            // remember draft data (if exists) to recycle the draft after the package is sent as a message
            String draftBoxId = edmSending.getBoxId();
            String draftMessageId = edmSending.getEdmMessageId();

            // The parent and each child now point at the message just sent and at the operator
            // box, replacing the draft ids remembered above. Later delivery checks therefore load
            // these documents from the new message.
            edmSending.setEdmMessageId(sentMsg.getMessageId());
            edmSending.setBoxId(operatorEdm.getBoxId());
            for (EdmSending docEdmSending : childEdmSendings) {
                docEdmSending.setEdmMessageId(sentMsg.getMessageId());
                docEdmSending.setBoxId(operatorEdm.getBoxId());
                // Posted entities are matched back by custom document id equal to the child card
                // id string. A child with no matching entity keeps whatever entity id it already
                // had.
                for (DiadocMessage_GetApiProtos.Entity entity : sentMsg.getEntitiesList()) {
                    if (docEdmSending.getCard().getId().toString()
                            .equals(entity.getDocumentInfo().getCustomDocumentId())) {
                        docEdmSending.setEdmEntityId(entity.getEntityId());
                        break;
                    }
                }
                // OUTBOUND_SENDING_STATE_CHECK is the state processWaitingToSendDocuments polls to
                // confirm delivery and read the sender signature status.
                docEdmSending.setEdmState(EdmState.OUTBOUND_SENDING_STATE_CHECK);
            }
            edmSending.setEdmState(EdmState.OUTBOUND_SENDING_STATE_CHECK);

            // recycle draft
            if (isDraftExists && !isDraftSending) {
                // Recycling runs after the sending fields are updated, and deleteDraftUnsafe only
                // logs its own errors, so a failed recycle does not fail the send or undo the
                // state changes above.
                deleteDraftUnsafe(waitingCard, draftBoxId, draftMessageId);
            }
        } catch (Exception e) {
            throw new LegalDocException(e);
        }
    }

    /**
     * Recycles the card's draft only while its sending is still in
     * OUTBOUND_FORMALIZED_SENDING_PREPARATION, the state createDocumentDraft and
     * createPackageDocDraft set. No sending, another state, or a blank box or message id leaves
     * everything as it is.
     */
    @Override
    public void deleteDraftUnsafe(Card card) {
        EdmSending edmSending = loadEdmSending(card, "_local");
        if (edmSending == null) {
            return;
        }
        if (EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION.equals(edmSending.getEdmState())) {
            String draftBoxId = edmSending.getBoxId();
            String draftMessageId = edmSending.getEdmMessageId();

            if (StringUtils.isNotBlank(draftBoxId) && StringUtils.isNotBlank(draftMessageId)) {
                deleteDraftUnsafe(card, draftBoxId, draftMessageId);
            }
        }
    }

    /*
     * Recycle draft in Diadoc; errors are only logged.
     */
    protected void deleteDraftUnsafe(Card card, String draftBoxId, String draftMessageId) {
        try {
            diadocApi.RecycleDraft(draftBoxId, draftMessageId);
            log.info("Recycle waiting package of documents draft. Package of documents: "
                    + getIdWithInstanceName(card));
        } catch (Exception e) {
            log.error(String.format("Error while recycling waiting package of documents draft. " +
                            "Package of documents: %s (id %s)",
                    getIdWithInstanceName(card), card.getId()), e);
        }
    }

    /**
     * Returns the first sending row found for the card, or null when there is none. The query has
     * no ordering, so if one card had several rows the row returned would not be fixed.
     */
    @Nullable
    public EdmSending loadEdmSending(final Card card, final String viewName) {
        return persistence.getTransaction().execute(new Transaction.Callable<EdmSending>() {
            @Override
            public EdmSending call(EntityManager em) {
                return em.createQuery("select s from ts$EdmSending s where s.card.id = :cardId",
                        EdmSending.class)
                        .setParameter("cardId", card.getId())
                        .setViewName(viewName)
                        .getFirstResult();
            }
        });
    }

    /**
     * Builds one MessageToPost for all children, adding each as a formalized seller title or as
     * signed non-formalized content. The lock mode follows the package flag, Full when locked and
     * Send otherwise, and nothing is posted unless every child has signature details.
     */
    protected DiadocMessage_GetApiProtos.Message sendPackageDoc(EdmSending edmSending, List<EdmSending> childEdmSendings,
                                                                Map<UUID, EdmSignatureDetails> docsEdmSignatureDetails,
                                                                SubscriberEdm subscriberEdm)
            throws Exception {
        DiadocMessage_PostApiProtos.MessageToPost.Builder messageBuilder =
                diadocSendingManager.createCardSendingMessageBuilder(subscriberEdm);

        if (edmSending.getLocked()) {
            messageBuilder.setLockMode(LockModeProtos.LockMode.Full);
        } else {
            messageBuilder.setLockMode(LockModeProtos.LockMode.Send);
        }

        for (EdmSending docEdmSending : childEdmSendings) {
            EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(docEdmSending.getCard().getId());
            if (edmSignatureDetails == null) {
                throw new RuntimeException("Unable to find card signature data");
            }
            CardAttachment attachment = edmSignatureDetails.getAttachment();
            if ("AttachmentType.outgoingFD".equals(attachment.getAttachType().getCode())) {
                setFormalizedDocumentDataToSend(messageBuilder, docEdmSending, edmSignatureDetails);
            } else {
                setNonFormalizedDocumentDataToSend(messageBuilder, docEdmSending, edmSignatureDetails);
            }
        }

        return diadocApi.PostMessage(messageBuilder.build());
    }

    /**
     * Sends the existing package draft with one sender signature per child. A non-formalized child
     * or a child without details throws before SendDraft, which is why sendWaitingPackageDoc
     * routes mixed packages to sendPackageDoc instead.
     */
    protected DiadocMessage_GetApiProtos.Message sendPackageDocDraft(EdmSending edmSending, List<EdmSending> childEdmSendings,
                                                                     Map<UUID, EdmSignatureDetails> docsEdmSignatureDetails,
                                                                     SubscriberEdm subscriberEdm)
            throws Exception {
        DiadocMessage_PostApiProtos.DraftToSend.Builder draftBuilder =
                createDraftSendingBuilder(edmSending, subscriberEdm);

        for (EdmSending docEdmSending : childEdmSendings) {
            EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(docEdmSending.getCard().getId());
            if (edmSignatureDetails == null) {
                throw new RuntimeException("Unable to find card signature data");
            }
            CardAttachment attachment = edmSignatureDetails.getAttachment();
            if ("AttachmentType.outgoingFD".equals(attachment.getAttachType().getCode())) {
                setFormalizedDocumentDataToSendDraft(draftBuilder, docEdmSending, edmSignatureDetails);
            } else {
                throw new RuntimeException("Unable to send package of documents draft with non-formalized data");
            }
        }

        return diadocApi.SendDraft(null, draftBuilder.build());
    }

    /**
     * With the test switch on, Diadoc is asked to apply a test signature and the given bytes are
     * not set; otherwise the raw signature bytes are placed on the signed content.
     */
    protected void setSignature(DiadocMessage_PostApiProtos.SignedContent.Builder signedContentBuilder,
                                ByteString signatureBytes) {
        if (useTestSignature) {
            log.info("Test signature used");
            signedContentBuilder.setSignWithTestSignature(true);
        } else {
            signedContentBuilder.setSignature(signatureBytes);
        }
    }

    /**
     * Same switch as the SignedContent overload, applied to a DocumentSignature, which is the form
     * used for plain response signatures in message patches.
     */
    protected void setSignature(DiadocMessage_PostApiProtos.DocumentSignature.Builder signatureBuilder,
                                ByteString signatureBytes) {
        if (useTestSignature) {
            log.info("test signature used");
            signatureBuilder.setSignWithTestSignature(true);
        } else {
            signatureBuilder.setSignature(signatureBytes);
        }
    }

    protected void sendNonFormalizedDocument(EdmSending edmSending, EdmSignatureDetails edmSignatureDetails, SubscriberEdm subscriber) throws Exception {
        TsCard card = edmSending.getCard();
        // The file of the attachment named in the signature details is the content posted; its
        // file name becomes the document file name passed to the sending manager.
        FileDescriptor docFile = edmSignatureDetails.getAttachment().getFile();
        /*
        uploading the content to Diadoc (1/2):
        Every document on Diadoc has a file name and content.
        Also there's X509 signature for the content.
        This signature has to be specified when posting the message.

        When posting the message, one has to upload binary contents of the document to the Shelf
        (that's a temporary storage for files being posted).
        This call returns you a ContentNameOnShelf, which you can use when posting the message.
         */
        String contentShelf = diadocApi.UploadFileToShelf(fileStorageAPI.loadFile(docFile));
        log.info(String.format("content for %s uploaded to shelf: '%s'", getIdWithInstanceName(card), contentShelf));

        /*
        uploading the content to Diadoc (2/2):
        Now the only thing left is to create SignedContent,
        and post the message to the particular box.
         */
        DiadocMessage_PostApiProtos.SignedContent.Builder signedContentBuilder = DiadocMessage_PostApiProtos.SignedContent.newBuilder()
                .setNameOnShelf(contentShelf);
        // Signatures are stored Base64-encoded in EdmSignatureDetails and are decoded to raw bytes
        // here, before being attached to the content already uploaded to the shelf.
        setSignature(signedContentBuilder, ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())));

        /*
        sending the message:
         */
        DiadocMessage_PostApiProtos.MessageToPost messageToPost = diadocSendingManager.createCardSendingMessage(edmSending,
                subscriber, docFile.getName(), signedContentBuilder);
        // The posted message id is stored at once. The entity id is then found by comparing each
        // returned entity's custom document id with the card id string; without a match the
        // sending keeps its old entity id.
        DiadocMessage_GetApiProtos.Message sentMsg = diadocApi.PostMessage(messageToPost);
        edmSending.setEdmMessageId(sentMsg.getMessageId());
        for (DiadocMessage_GetApiProtos.Entity entity : sentMsg.getEntitiesList()) {
            if (card.getId().toString().equals(entity.getDocumentInfo().getCustomDocumentId())) {
                edmSending.setEdmEntityId(entity.getEntityId());
                break;
            }
        }
        // The operator box id is recorded so later GetDocument and docflow calls address the right
        // box, and the sending moves to the state that processWaitingToSendDocuments checks on the
        // next poll.
        edmSending.setBoxId(operatorEdm.getBoxId());
        edmSending.setEdmState(EdmState.OUTBOUND_SENDING_STATE_CHECK);
    }

    /**
     * Addresses the draft by the box and message id stored on the sending when the draft was
     * created, so at this point these must still be the draft's ids and not those of a later
     * message.
     */
    protected DiadocMessage_PostApiProtos.DraftToSend.Builder createDraftSendingBuilder(EdmSending edmSending, SubscriberEdm subscriberEdm) {
        return DiadocMessage_PostApiProtos.DraftToSend.newBuilder()
                .setBoxId(edmSending.getBoxId())
                .setToBoxId(subscriberEdm.getBoxId())
                .setDraftId(edmSending.getEdmMessageId());
    }

    /**
     * Adds one sender signature for a prepared draft document. The patched content id ties the
     * signature to the version returned by PrepareDocumentsToSign, and a missing signature or id
     * is rejected before anything is sent.
     */
    protected void setFormalizedDocumentDataToSendDraft(DiadocMessage_PostApiProtos.DraftToSend.Builder draftBuilder,
                                                        EdmSending edmSending, EdmSignatureDetails edmSignatureDetails) {
        TsCard card = edmSending.getCard();

        if (edmSignatureDetails == null || StringUtils.isBlank(edmSignatureDetails.getSignature()) ||
                StringUtils.isBlank(edmSignatureDetails.getPatchedContentId())) {
            throw new RuntimeException("Unable to retrieve signature data for card " + card.getId());
        }

        // The signature bytes are set directly on DocumentSenderSignature, so the useTestSignature
        // switch handled by setSignature does not apply on this path. The parent entity id names
        // the draft document being signed.
        DiadocMessage_PostApiProtos.DocumentSenderSignature.Builder docSignature =
                DiadocMessage_PostApiProtos.DocumentSenderSignature.newBuilder()
                        .setSignature(ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())))
                        .setPatchedContentId(edmSignatureDetails.getPatchedContentId())
                        .setParentEntityId(edmSending.getEdmEntityId());

        draftBuilder.addDocumentSignatures(docSignature);
    }

    /**
     * Uploads the card's signed formalized file and adds it to the message in the seller-title
     * list for its document kind. The card id is used as custom document id so that the posted
     * entity can be matched back after PostMessage.
     */
    protected void setFormalizedDocumentDataToSend(DiadocMessage_PostApiProtos.MessageToPost.Builder messageBuilder,
                                                   EdmSending edmSending, EdmSignatureDetails edmSignatureDetails)
            throws Exception {
        TsCard card = edmSending.getCard();
        DiadocMessage_PostApiProtos.XmlDocumentAttachment xmlDocumentAttachment =
                createDocumentXmlAttachment(card, edmSignatureDetails.getAttachment(), card.getId(), edmSignatureDetails.getSignature());
        addFormalizedAttachmentToMessage(card, messageBuilder, xmlDocumentAttachment);
    }

    /**
     * Same upload-and-sign steps as sendNonFormalizedDocument, but the signed content is added to
     * a shared builder, so several children can travel in one package message.
     */
    protected void setNonFormalizedDocumentDataToSend(DiadocMessage_PostApiProtos.MessageToPost.Builder messageBuilder,
                                                      EdmSending edmSending, EdmSignatureDetails edmSignatureDetails)
            throws Exception {
        TsCard card = edmSending.getCard();
        FileDescriptor docFile = edmSignatureDetails.getAttachment().getFile();
        /*
        uploading the content to Diadoc (1/2):
        Every document on Diadoc has a file name and content.
        Also there's X509 signature for the content.
        This signature has to be specified when posting the message.

        When posting the message, one has to upload binary contents of the document to the Shelf
        (that's a temporary storage for files being posted).
        This call returns you a ContentNameOnShelf, which you can use when posting the message.
         */
        String contentShelf = diadocApi.UploadFileToShelf(fileStorageAPI.loadFile(docFile));
        log.info(String.format("content for %s uploaded to shelf: '%s'", getIdWithInstanceName(card), contentShelf));

        DiadocMessage_PostApiProtos.SignedContent.Builder signedContentBuilder = DiadocMessage_PostApiProtos.SignedContent.newBuilder()
                .setNameOnShelf(contentShelf);
        setSignature(signedContentBuilder, ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())));

        diadocSendingManager.addDocumentToCardSendingMessageBuilder(messageBuilder, edmSending,
                docFile.getName(), signedContentBuilder);
    }

    /**
     * Sends a single-document draft with its sender signature. The message id is replaced only
     * when SendDraft returns a message, and the state moves to the sending check in either case.
     */
    protected void sendFormalizedDocumentDraft(EdmSending sending, EdmSignatureDetails edmSignatureDetails, SubscriberEdm subscriberEdm) throws IOException {
        DiadocMessage_PostApiProtos.DraftToSend.Builder draftBuilder = DiadocMessage_PostApiProtos.DraftToSend.newBuilder()
                .setBoxId(sending.getBoxId())
                .setToBoxId(subscriberEdm.getBoxId())
                .setDraftId(sending.getEdmMessageId());

        setFormalizedDocumentDataToSendDraft(draftBuilder, sending, edmSignatureDetails);
        DiadocMessage_GetApiProtos.Message message = diadocApi.SendDraft(null, draftBuilder.build());
        if (message != null) {
            sending.setEdmMessageId(message.getMessageId());
        }
        sending.setEdmState(EdmState.OUTBOUND_SENDING_STATE_CHECK);
    }


    /**
     * Runs outbound delivery checks first, then the waits for operator and recipient responses,
     * then inbound waiting documents. The first method that throws stops the remaining ones, and
     * its error is rethrown as LegalDocException.
     */
    @Override
    public void checkDocsStates() {
        try {
            processWaitingToSendDocuments();
            processWaitingEdmOperatorResponseCards();
            checkInboundWaitingDocs();
        } catch (Exception e) {
            throw new LegalDocException(e);
        }
    }

    /**
     * Runs the three preparation stages in order: outbound signing preparation, inbound response
     * preparation, then generation of the attachments to sign. Per-item errors are caught inside
     * each stage, but an exception escaping one stage skips the later ones.
     */
    @Override
    public void prepareDocs() {
        try {
            processSendingPreparationRequiredDocuments();
            processPreparationRequiredDocuments();
            processSigningAttachmentsGenerationRequiredDocuments();
        } catch (Exception e) {
            throw new LegalDocException(e);
        }
    }

    /**
     * Pairs each returned docflow with its sending by entity id. If two sendings share an entity
     * id the later one in the list wins, and a docflow whose entity id matches no sending is
     * stored under a null key.
     */
    protected Map<EdmSending, DocumentWithDocflowProtos.DocumentWithDocflow> getDocumentsBySendingMap(List<EdmSending> edmSendings, List<DocumentWithDocflowProtos.DocumentWithDocflow> documentWithDocflows) {
        Map<String, EdmSending> sendingsByEntityId = Maps.newHashMap();
        for (EdmSending edmSending : edmSendings)
            sendingsByEntityId.put(edmSending.getEdmEntityId(), edmSending);
        Map<EdmSending, DocumentWithDocflowProtos.DocumentWithDocflow> map = Maps.newHashMap();
        for (DocumentWithDocflowProtos.DocumentWithDocflow documentWithDocflow : documentWithDocflows)
            map.put(sendingsByEntityId.get(documentWithDocflow.getDocumentId().getEntityId()), documentWithDocflow);
        return map;
    }

    /**
     * Overridable cap on how many outbound signing-preparation cards one run loads.
     */
    protected Integer getProcessSendingPreparationRequiredDocumentsLimit() {
        return PROCESS_SENDING_PREPARATION_REQUIRED_DOCUMENTS_LIMIT;
    }

    /**
     * Processes top-level cards waiting for outbound signing preparation, each in its own
     * transaction. Success signals Ok on the matching activity; a first failure signals Error in a
     * second transaction; a failure while already in the retry state signals nothing, so that card
     * is picked up again next run.
     */
    protected void processSendingPreparationRequiredDocuments() throws IOException {
        // The false argument excludes documents that belong to a package, so package members are
        // prepared through their package card and not on their own.
        List<Doc> docs = loadDocWithEdmState(Lists.newArrayList("EdmSendingSigningPreparation", "EdmSendingSigningPreparationRetry"), false, getProcessSendingPreparationRequiredDocumentsLimit());
        for (Doc doc : docs) {
            Transaction tx = persistence.getTransaction();
            TsCard card = doc;
            // The retry flag is read from the card state before processing, because it decides
            // both which activity receives Ok and whether an Error signal is sent after a failure.
            boolean isRetry = isCardInOneOfEdmSendingStates(card, "EdmSendingSigningPreparationRetry");
            boolean successExecution = false;
            try {
                successExecution = processSendingPreparationRequiredDocument(card);
                // getFullEdmActivityName picks the parallel state whose name ends with the
                // activity name, so the signal targets the execution that is actually in that
                // activity.
                if (successExecution)
                    signalExecution(card, getFullEdmActivityName(card.getState(), isRetry ? "EdmSendingSigningPreparationRetry" : "EdmSendingSigningPreparation"), "Ok", Collections.<String, Object>emptyMap());
                // The commit runs even when the result is false, because
                // processSendingPreparationRequiredDocument reports preparation errors by
                // returning false instead of throwing.
                tx.commit();
            } catch (Exception e) {
                log.error(String.format("Error while processing sending signing preparation required document for card %s", doc.getId()), e);
            } finally {
                tx.end();
            }
            // The Error signal needs a fresh transaction because the first one has already ended;
            // if that one threw, ending it without a commit discarded its changes.
            if (!successExecution && !isRetry) {
                tx = persistence.getTransaction();
                try {
                    signalExecution(card, getFullEdmActivityName(card.getState(), "EdmSendingSigningPreparation"), "Error", Collections.<String, Object>emptyMap());
                    tx.commit();
                } catch (Exception e) {
                    log.error(String.format("Error while signal to error on processing sending signing preparation required document for card %s", doc.getId()), e);
                } finally {
                    tx.end();
                }
            }
        }
    }

    /**
     * Checks that the card has a running process and an EDM subscriber, takes the signer from the
     * signerRole process variable, and prepares either the whole package or a single formalized
     * document. A single non-formalized document needs no preparation and counts as success.
     */
    protected boolean processSendingPreparationRequiredDocument(TsCard card) {
        boolean isPackageDoc = card instanceof PackageDoc;
        // The card is reloaded with the edm-processing view; getReferenceId then reads the id of
        // its current process without loading the process entity.
        Doc cardDoc = persistence.getEntityManager().reload(Doc.class, card.getId(), "edm-processing");
        Map<String, Object> processVariables = wfWorkerAPI.getProcessVariables(card);
        UUID cardProcId = (UUID) persistence.getTools().getReferenceId(cardDoc, "proc").getValue();
        if (cardProcId == null)
            throw new RuntimeException(String.format("Current process for card \"%s\" is not exists", cardDoc.getId()));
        // A missing role variable or card role leaves the signer null, and the preparation call
        // below then receives a null user.
        CardRole signerCardRole = getProcSignerCardRole(cardDoc, cardProcId, processVariables, "signerRole");
        User signerUser = signerCardRole == null ? null : signerCardRole.getUser();
        SubscriberEdm subscriberEdm = legalDocIntegrationApi.loadEdmSubscriber(card);
        if (subscriberEdm == null)
            throw new RuntimeException(String.format("Edm subscriber must be assigned in order to send the document card \"%s\"", cardDoc.getId()));
        try {
            // Errors from the preparation methods are logged and turned into false here, while the
            // two checks above throw and are caught by the caller; both paths end as a failed run.
            if (isPackageDoc)
                preparePackageDocWithFormalizedDocumentsToSign((PackageDoc) card, signerUser, subscriberEdm);
            else if (isFormalizedDocument(card))
                prepareFormalizedDocumentToSign(card, signerUser, subscriberEdm);
            return true;
        } catch (Exception e) {
            log.error(String.format("Error while processing edm sending signing preparation required document for card %s", card.getId()), e);
            return false;
        }
    }

    protected Integer getProcessSigningAttachmentsGenerationRequiredDocumentsLimit() {
        return PROCESS_SIGNING_ATTACHMENTS_GENERATION_REQUIRED_DOCUMENTS_LIMIT;
    }

    /**
     * Same per-item transaction, Ok/Error signalling and retry rules as the outbound preparation,
     * applied to inbound fresh document and package sendings whose cards are in a response-signing
     * attachments generation state.
     */
    protected void processSigningAttachmentsGenerationRequiredDocuments() throws IOException {
        List<EdmSending> edmSendings = Lists.newArrayList(loadEdmSendingsWithCardState(EdmState.INBOUND_FRESH, Arrays.asList(EdmSendingType.DOCUMENT, EdmSendingType.PACKAGE), Arrays.asList("EdmResponseSigningAttachmentsGeneration", "EdmResponseSigningAttachmentsGenerationRetry"), getProcessSigningAttachmentsGenerationRequiredDocumentsLimit()));
        for (EdmSending edmSending : edmSendings) {
            Transaction tx = persistence.getTransaction();
            TsCard card = edmSending.getCard();
            boolean isRetry = isCardInOneOfEdmSendingStates(card, "EdmResponseSigningAttachmentsGenerationRetry");
            boolean successExecution = false;
            try {
                successExecution = processSigningAttachmentsGenerationRequiredDocument(card);
                if (successExecution)
                    signalExecution(edmSending, getFullEdmActivityName(card.getState(), isRetry ? "EdmResponseSigningAttachmentsGenerationRetry" : "EdmResponseSigningAttachmentsGeneration"), "Ok", null);
                tx.commit();
            } catch (Exception e) {
                log.error(String.format("Error while processing signing attachments generation required document for edmSending %s", edmSending.getId()), e);
            } finally {
                tx.end();
            }
            if (!successExecution && !isRetry) {
                tx = persistence.getTransaction();
                try {
                    signalExecution(edmSending, getFullEdmActivityName(card.getState(), "EdmResponseSigningAttachmentsGeneration"), "Error", null);
                    tx.commit();
                } catch (Exception e) {
                    log.error(String.format("Error while signal to error on processing signing attachments generation required document for edmSending %s", edmSending.getId()), e);
                } finally {
                    tx.end();
                }
            }
        }
    }

    @Nullable
    protected CardRole getProcSignerCardRole(Doc cardDoc, UUID cardProcId, Map<String, Object> processVariables, String processVariableName) {
        if (cardProcId == null)
            throw new RuntimeException(String.format("Current process for card \"%s\" is not exists", cardDoc.getId()));
        String signerRoleCode = (String) processVariables.get(processVariableName);
        CardRole signerCardRole = null;
        if (signerRoleCode != null)
            signerCardRole = loadCardRole(cardDoc.getId(), cardProcId, signerRoleCode);
        return signerCardRole;
    }

    /**
     * Builds what will be signed as the response. When the edmResponseSignatureSignDecision
     * variable is false it generates signature rejection attachments; when it is true or missing
     * it points each document's signature details at the attachment to sign.
     */
    protected boolean processSigningAttachmentsGenerationRequiredDocument(TsCard card) {
        Map<String, Object> processVariables = wfWorkerAPI.getProcessVariables(card);
        // BooleanUtils.isFalse treats null as not false, so a decision variable that was never set
        // follows the signing branch.
        Boolean edmResponseSignatureSignDecision = (Boolean) processVariables.get("edmResponseSignatureSignDecision");
        boolean isPackageDoc = card instanceof PackageDoc;
        Doc cardDoc = persistence.getEntityManager().reload(Doc.class, card.getId(), "edm-processing");
        // For a package every member is handled, otherwise just the card itself; signature details
        // and formats are keyed by document id below.
        List<Doc> allDocs;
        if (isPackageDoc)
            allDocs = packageDocService.getDocumentsByPackageDoc(card.getId(), "edm-processing");
        else allDocs = Lists.newArrayList(cardDoc);
        Map<UUID, EdmSignatureDetails> docsEdmSignatureDetails = new HashMap<>();
        List<EdmSignatureDetails> edmSignatureDetailsList = loadEdmSignatureDetailsList(allDocs);
        for (EdmSignatureDetails docEdmSignatureDetails : edmSignatureDetailsList)
            docsEdmSignatureDetails.put(docEdmSignatureDetails.getCard().getId(), docEdmSignatureDetails);
        // The format map decides per document whether a rejection file or signature target is
        // formalized; a document missing from it makes the equals calls below throw, which the
        // caller counts as failure.
        Map<UUID, EdmDocumentFormat> edmDocumentFormats = legalDocIntegrationApi.getEdmDocumentFormatFromEdmSending(card);
        if (BooleanUtils.isFalse(edmResponseSignatureSignDecision)) {
            UUID cardProcId = (UUID) persistence.getTools().getReferenceId(cardDoc, "proc").getValue();
            if (cardProcId == null)
                throw new RuntimeException(String.format("Current process for card \"%s\" is not exists", cardDoc.getId()));
            CardRole signerCardRole = getProcSignerCardRole(cardDoc, cardProcId, processVariables, "signerRole");
            User signerUser = signerCardRole == null ? null : signerCardRole.getUser();
            // The rejection text is the comment of the most recently finished assignment of the
            // current process. No such assignment, or one without a comment, aborts with an
            // exception.
            Assignment lastFinishedAssignment = getLastFinishedAssignmentComment(card.getId(), cardProcId);
            if (lastFinishedAssignment == null)
                throw new RuntimeException(String.format("Last finished assignment not found for card \"%s\" (proc \"%s\")", card.getId(), cardProcId));
            String rejectionComment = lastFinishedAssignment.getComment();
            if (rejectionComment == null)
                throw new RuntimeException(String.format("Last finished assignment for card \"%s\" (proc \"%s\") does not contain a comment", card.getId(), cardProcId));

            // Only documents whose own sending requires a response signature get a rejection; the
            // others are left untouched.
            List<Doc> docs = getResponseSignatureRequiredDocuments(allDocs);
            Map<UUID, UUID> signatureRejectionAttachmentMap = new HashMap<>();
            for (Doc doc : docs) {
                EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());
                EdmDocumentFormat edmDocumentFormat = edmDocumentFormats.get(doc.getId());
                // A non-formalized document gets no rejection file. Its details drop the
                // attachment and keep the comment, and setNonFormalizedDocumentDataToPatch later
                // sends that comment as the signed rejection content.
                if (edmDocumentFormat.equals(EdmDocumentFormat.NON_FORMALIZED)) {
                    if (edmSignatureDetails != null) {
                        edmSignatureDetails.setAttachment(null);
                        edmSignatureDetails.setSignatureComment(rejectionComment);
                        em().merge(edmSignatureDetails);
                    }
                    continue;
                }
                // A document whose response signature already exists cannot be rejected, so the
                // whole step fails and the caller records a failed run.
                if (legalDocIntegrationApi.isDocumentAlreadySigned(doc))
                    throw new RuntimeException(String.format("Unable to sign the document card \"%s\", response signature was already obtained", doc.getId()));
                FileDescriptor signatureRejectionFile = legalDocIntegrationApi.generateSignatureRejectionFile(doc, rejectionComment, (TsUser) signerUser);
                if (signatureRejectionFile == null)
                    throw new RuntimeException(String.format("Signature rejection file generation failed for document card \"%s\".", doc.getId()));
                // The returned descriptor is persisted here, before the new rejection attachment
                // refers to it.
                em().persist(signatureRejectionFile);
                CardAttachment attachment = legalDocIntegrationApi.createOrUpdateSignatureRejectionAttachment(doc, signatureRejectionFile, true);
                if (edmSignatureDetails != null) {
                    edmSignatureDetails.setAttachment(attachment);
                    edmSignatureDetails.setSignatureComment(rejectionComment);
                    em().merge(edmSignatureDetails);
                }
                signatureRejectionAttachmentMap.put(doc.getId(), attachment.getId());
            }
            // The document-to-attachment id map and the comment are stored as process variables so
            // later activities of the process can read them.
            processVariables.put("signatureRejectionAttachmentIds", signatureRejectionAttachmentMap);
            processVariables.put("signatureRejectionComment", rejectionComment);
            wfWorkerAPI.setProcessVariables(card, processVariables);
        } else {
            // Signing branch: rejection attachments generated by an earlier decision are removed
            // first, so only the attachment to sign stays linked to the document.
            Map<UUID, UUID> incomingEdmAttachmentIdMap = legalDocIntegrationApi.getIncomingEdmAttachmentFromEdmSending(card);
            List<Doc> docs = getResponseSignatureRequiredDocuments(allDocs);
            for (Doc doc : docs) {
                removeGeneratedAttachmentsByType(doc, "AttachmentType.signatureRejection");
                EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());
                EdmDocumentFormat edmDocumentFormat = edmDocumentFormats.get(doc.getId());
                if (edmSignatureDetails != null) {
                    // For a non-formalized document the attachment to sign is the incoming
                    // attachment whose id was recorded on the sending; when none matches, the
                    // details get a null attachment.
                    if (edmDocumentFormat.equals(EdmDocumentFormat.NON_FORMALIZED)) {
                        CardAttachment attachmentToSign = null;
                        List<CardAttachment> attachments = doc.getAttachments();
                        for (CardAttachment attachment : attachments)
                            if (attachment.getId().equals(incomingEdmAttachmentIdMap.get(doc.getId())))
                                attachmentToSign = attachment;
                        edmSignatureDetails.setAttachment(attachmentToSign);
                        edmSignatureDetails.setSignatureComment(null);
                        em().merge(edmSignatureDetails);
                        continue;
                    }
                    // A formalized document signs the latest buyer title when one exists and falls
                    // back to the latest incoming formalized document otherwise.
                    CardAttachment attachmentToSign = getLastAttachmentVersionWithType(doc, "AttachmentType.buyerTitle");
                    if (attachmentToSign == null)
                        attachmentToSign = getLastAttachmentVersionWithType(doc, "AttachmentType.incomingFD");
                    edmSignatureDetails.setAttachment(attachmentToSign);
                    edmSignatureDetails.setSignatureComment(null);
                    em().merge(edmSignatureDetails);
                }
            }
        }
        // Reaching the end means success; errors leave as exceptions, which the caller logs and
        // treats as a failed run.
        return true;
    }

    /**
     * Returns the newest finished assignment of the card in the given process, loaded with the
     * assignment-comment view; ordering by finished descending makes getFirstResult pick it, and
     * null means none finished.
     */
    protected Assignment getLastFinishedAssignmentComment(UUID cardId, UUID cardProcId) {
        return em().createQuery("select a from ts$Assignment a " +
                "where a.card.id = :cardId " +
                "and a.proc.id = :cardProcId " +
                "and a.finished is not null " +
                "order by a.finished desc", Assignment.class)
                .setParameter("cardId", cardId)
                .setParameter("cardProcId", cardProcId)
                .setViewName("assignment-comment")
                .getFirstResult();
    }

    protected Integer getProcessPreparationRequiredDocumentsLimit() {
        return PROCESS_PREPARATION_REQUIRED_DOCUMENTS_LIMIT;
    }

    /**
     * Runs response-signing preparation for inbound fresh sendings with the same per-item
     * transaction, Ok/Error signalling and retry rules as the other preparation loops.
     */
    protected void processPreparationRequiredDocuments() throws IOException {
        List<EdmSending> edmSendings =
                Lists.newArrayList(loadEdmSendingsWithCardState(EdmState.INBOUND_FRESH, Arrays.asList(EdmSendingType.DOCUMENT, EdmSendingType.PACKAGE),
                        Arrays.asList("EdmResponseSigningPreparation", "EdmResponseSigningPreparationRetry"), getProcessPreparationRequiredDocumentsLimit()));
        for (EdmSending edmSending : edmSendings) {
            Transaction tx = persistence.getTransaction();
            TsCard card = edmSending.getCard();
            boolean isRetry = isCardInOneOfEdmSendingStates(card, "EdmResponseSigningPreparationRetry");
            boolean successExecution = false;
            try {
                successExecution = processPreparationRequiredDocument(card);
                if (successExecution)
                    signalExecution(edmSending, getFullEdmActivityName(card.getState(), isRetry ? "EdmResponseSigningPreparationRetry" : "EdmResponseSigningPreparation"), "Ok", null);
                tx.commit();
            } catch (Exception e) {
                log.error(String.format("Error while processing preparation required document for edmSending %s", edmSending.getId()), e);
            } finally {
                tx.end();
            }
            if (!successExecution && !isRetry) {
                tx = persistence.getTransaction();
                try {
                    signalExecution(edmSending, getFullEdmActivityName(card.getState(), "EdmResponseSigningPreparation"), "Error", null);
                    tx.commit();
                } catch (Exception e) {
                    log.error(String.format("Error while signal to error on processing preparation required document for edmSending %s", edmSending.getId()), e);
                } finally {
                    tx.end();
                }
            }
        }
    }

    /**
     * Prepares every document of the card for the response: non-formalized documents get signature
     * details for their incoming attachment, formalized ones get a generated buyer title when
     * response signatures are required, and a package's acceptance data is copied to its
     * formalized members.
     */
    protected boolean processPreparationRequiredDocument(TsCard card) {
        boolean isPackageDoc = card instanceof PackageDoc;
        Map<String, Object> processVariables = wfWorkerAPI.getProcessVariables(card);
        Map<UUID, EdmDocumentFormat> edmDocumentFormats = legalDocIntegrationApi.getEdmDocumentFormatFromEdmSending(card);
        Map<UUID, UUID> incomingEdmAttachmentIdMap = legalDocIntegrationApi.getIncomingEdmAttachmentFromEdmSending(card);
        AcceptanceData acceptanceData = legalDocIntegrationApi.loadCardAcceptanceData(card);
        Doc cardDoc = persistence.getEntityManager().reload(Doc.class, card.getId(), "edm-processing");
        UUID cardProcId = (UUID) persistence.getTools().getReferenceId(cardDoc, "proc").getValue();
        if (cardProcId == null)
            throw new RuntimeException(String.format("Current process for card \"%s\" is not exists", cardDoc.getId()));

        CardRole signerCardRole = getProcSignerCardRole(cardDoc, cardProcId, processVariables, "signerRole");

        List<Doc> allDocs;
        if (isPackageDoc)
            allDocs = packageDocService.getDocumentsByPackageDoc(card.getId(), "edm-processing");
        else allDocs = Lists.newArrayList(cardDoc);

        // The first document that fails returns false at once. The caller still commits, so
        // documents handled before it keep their changes.
        for (Doc doc : allDocs) {
            EdmDocumentFormat edmDocumentFormat = edmDocumentFormats.get(doc.getId());
            if (edmDocumentFormat.equals(EdmDocumentFormat.NON_FORMALIZED)) {
                if (!processPreparationRequiredNonFormalizedDocument(incomingEdmAttachmentIdMap, doc, signerCardRole))
                    return false;
            } else {
                // The card's own sending flag gates buyer titles for all members, and
                // processPreparationRequiredFormalizedDocument then checks each member's own flag
                // as well.
                if (cardDoc.getEdmSending().getResponseSignatureRequired()) {
                    if (!processPreparationRequiredFormalizedDocument(acceptanceData, doc, signerCardRole))
                        return false;
                }
            }
        }

        // Acceptance data is copied only for packages, and only when at least one formalized
        // member requires a response signature.
        if (cardDoc.getEdmSending().getResponseSignatureRequired()) {
            List<Doc> docs = getResponseSignatureRequiredDocuments(getFormalizedDocuments(edmDocumentFormats, allDocs));
            if (docs.size() > 0)
                if (isPackageDoc) {
                    copyAcceptanceDataToDocs(acceptanceData, edmDocumentFormats, allDocs);
                }
        }
        return true;
    }

    /**
     * Returns the first card role with the given role code in the card's current process, loaded
     * with the card-edit view, or null when none exists.
     */
    @Nullable
    protected CardRole loadCardRole(UUID cardId, UUID cardProcId, String roleCode) {
        return em().createQuery("select cr from wf$CardRole cr " +
                "where cr.card.id = :cardId " +
                "and cr.procRole.proc.id = :cardProcId " +
                "and cr.procRole.code = :roleCode", CardRole.class)
                .setParameter("cardId", cardId)
                .setParameter("cardProcId", cardProcId)
                .setParameter("roleCode", roleCode)
                .setViewName("card-edit")
                .getFirstResult();
    }

    @Nullable
    protected List<CardRole> loadCardRoles(UUID cardId, UUID cardProcId, String roleCode) {
        return em().createQuery("select cr from wf$CardRole cr " +
                "where cr.card.id = :cardId " +
                "and cr.procRole.proc.id = :cardProcId " +
                "and cr.procRole.code = :roleCode", CardRole.class)
                .setParameter("cardId", cardId)
                .setParameter("cardProcId", cardProcId)
                .setParameter("roleCode", roleCode)
                .setViewName("card-edit")
                .getResultList();
    }

    /**
     * Creates signature details linking the signer and the incoming attachment recorded for the
     * document, with no patched content id or comment. A document whose attachment is not found is
     * skipped and still counts as success.
     */
    protected boolean processPreparationRequiredNonFormalizedDocument(Map<UUID, UUID> incomingEdmAttachmentIdMap, Doc doc, CardRole signerCardRole) {
        CardAttachment attachmentToSign = null;
        List<CardAttachment> attachments = doc.getAttachments();
        for (CardAttachment attachment : attachments)
            if (attachment.getId().equals(incomingEdmAttachmentIdMap.get(doc.getId())))
                attachmentToSign = attachment;
        if (attachmentToSign != null) {
            User user = signerCardRole == null ? null : signerCardRole.getUser();
            legalDocIntegrationApi.createOrUpdateEdmSignatureDetails(doc, attachmentToSign,
                    user, null, null);
        }
        return true;
    }

    /**
     * Copies the package's acceptance data to each formalized member that requires a response
     * signature, creating a record when the member has none. setCard runs after copyFrom so each
     * copy points at its member and not at the package.
     */
    protected void copyAcceptanceDataToDocs(AcceptanceData acceptanceData, Map<UUID, EdmDocumentFormat> edmDocumentFormats, Collection<? extends Doc> childDocs) {
        if (acceptanceData != null) {
            List<Doc> docs = getResponseSignatureRequiredDocuments(getFormalizedDocuments(edmDocumentFormats, childDocs));
            for (Doc doc : docs) {
                AcceptanceData docAcceptanceData = legalDocIntegrationApi.loadCardAcceptanceData(doc);
                if (docAcceptanceData == null) {
                    docAcceptanceData = metadata.create(AcceptanceData.class);
                    docAcceptanceData.copyFrom(acceptanceData);
                    docAcceptanceData.setCard(doc);
                    persistence.getEntityManager().persist(docAcceptanceData);
                } else {
                    docAcceptanceData.copyFrom(acceptanceData);
                    docAcceptanceData.setCard(doc);
                    persistence.getEntityManager().merge(docAcceptanceData);
                }
            }
        }
    }

    /**
     * Generates and stores the buyer title for a document that requires a response signature.
     * Generation errors are logged and rethrown, so the value returned is true whenever the method
     * returns at all.
     */
    protected boolean processPreparationRequiredFormalizedDocument(AcceptanceData acceptanceData, Doc doc, CardRole signerCardRole) {
        if (doc.getEdmSending().getResponseSignatureRequired()) {
            CardAttachment attachment;
            try {
                attachment = legalDocIntegrationApi.generateAndUpdateBuyerTitle(doc, acceptanceData, (TsUser) signerCardRole.getUser());
                if (attachment == null)
                    throw new RuntimeException(String.format("Buyer title generation failed (card %s)", doc.getId()));
            } catch (Exception e) {
                log.error(String.format("Buyer title generation failed (card %s)", doc.getId()), e);
                throw e;
            }
            return attachment != null;
        }
        return true;
    }

    /**
     * Keeps documents whose format is known and not NON_FORMALIZED; a document without an entry in
     * the map is left out.
     */
    protected List<Doc> getFormalizedDocuments(Map<UUID, EdmDocumentFormat> edmDocumentFormats, Collection<? extends Doc> docs) {
        List<Doc> resList = new ArrayList<>(docs.size());
        for (Doc doc : docs) {
            EdmDocumentFormat format = edmDocumentFormats.get(doc.getId());
            if (format != null) {
                if (!EdmDocumentFormat.NON_FORMALIZED.equals(format)) {
                    resList.add(doc);
                }
            }
        }
        return resList;
    }

    /**
     * Unlike getFormalizedDocuments, an unknown format counts as formalized here, because
     * NON_FORMALIZED is the single value excluded.
     */
    protected boolean isFormalizedDocument(Card doc) {
        return !EdmDocumentFormat.NON_FORMALIZED.equals(legalDocIntegrationApi.getEdmDocumentFormat(doc));
    }


    /**
     * Фильтр документов, для которых требуется подпись ответного документа.
     */
    protected List<Doc> getResponseSignatureRequiredDocuments(Collection<? extends Doc> docs) {
        // Reads each document's own sending flag. The Boolean is unboxed, so each document needs a
        // loaded sending whose flag is set.
        List<Doc> resList = new ArrayList<>(docs.size());
        for (Doc doc : docs) {
            if (doc.getEdmSending().getResponseSignatureRequired()) {
                resList.add(doc);
            }
        }
        return resList;
    }

	/**
	 * Confirms delivery of outbound documents and packages inside one transaction. An exception in
	 * any item rolls back the whole batch and escapes to checkDocsStates.
	 */
	protected void processWaitingToSendDocuments() throws IOException {
		List<EdmSending> edmSendings = Lists.newArrayList(
				loadEdmSendings(EdmState.OUTBOUND_SENDING_STATE_CHECK, Arrays.asList(EdmSendingType.DOCUMENT, EdmSendingType.PACKAGE))
		);

		Transaction tx = persistence.getTransaction();
		try {
			for (EdmSending edmSending : edmSendings) {
				if (EdmSendingType.PACKAGE.equals(edmSending.getEdmSendingType())) {
					processWaitingToSendPackageDoc(edmSending);
				} else {
					processWaitingToSendDocument(edmSending);
				}
			}
			tx.commit();
		} finally {
			tx.end();
		}
	}

	protected void processWaitingToSendDocument(EdmSending edmSending) throws IOException {
		TsCard card = edmSending.getCard();
		// Only cards still in the waiting-for-sending or retry state are checked, so a sending
		// whose card already moved on is ignored even though its edmState matched.
		if (isCardInOneOfEdmSendingStates(card, "WaitingEdmSending", "EdmSendingRetry")) {
			DocumentProtos.Document document = loadDocument(edmSending);
			if (document != null) {
				DocumentProtos.SenderSignatureStatus senderSignatureStatus = document.getSenderSignatureStatus();
				// An invalid sender signature ends the send with its own transition. Otherwise the
				// response flags are stored before Ok, so the activities that follow can read
				// them.
				if (senderSignatureStatus.equals(DocumentProtos.SenderSignatureStatus.SenderSignatureCheckedAndInvalid)) {
					signalExecution(edmSending, "InvalidSenderSignature");
				} else {
					setProcessVariablesAfterDocumentIsSent(edmSending.getCard(), document);
					signalExecution(edmSending, "Ok");
				}
			}
		}
	}

	/**
	 * Confirms a package once every child document is found in Diadoc. Children already marked
	 * invalid count as both delivered and invalid, and when every child is invalid the package
	 * gets InvalidSenderSignature instead of Ok.
	 */
	protected void processWaitingToSendPackageDoc(EdmSending edmSending) throws IOException {
		TsCard card = edmSending.getCard();
		if (isCardInOneOfEdmSendingStates(card, "WaitingEdmSending", "EdmSendingRetry")) {
			List<EdmSending> childEdmSendings = loadChildEdmSendings(edmSending);

			// Example: three children, one found invalid and two valid, give delivered 3 and
			// invalid 1, so Ok is signalled. If one document is not returned, delivered stays 2
			// and the package waits for the next poll.
			int invalidSignatureCount = 0;
			int deliveredCount = 0;

			boolean responseSignatureRequested = false;
			boolean needToSignConfirmation = false;
			boolean needToSignRecipientReceipt = false;
			Map<UUID, Boolean> responseSignatureRequestedDocInfo = new HashMap<>();
			Map<UUID, Boolean> needToSignConfirmationDocInfo = new HashMap<>();
			Map<UUID, Boolean> needToSignRecipientReceiptDocInfo = new HashMap<>();

			for (EdmSending childEdmSending : childEdmSendings) {
				Doc childDoc = (Doc) childEdmSending.getCard();
				// Reloaded so the check below sees the signing status stored by an earlier poll,
				// not the value loaded with the sending.
				childDoc = em().reload(childDoc, "_local");
				if (!DocLgiSigningStatus.INVALID_SIGNATURE.equals(childDoc.getLgiSigningInStatus())) {
                    DocumentProtos.Document document = loadDocument(childEdmSending);
                    if (document != null) {
                        DocumentProtos.SenderSignatureStatus senderSignatureStatus = document.getSenderSignatureStatus();
                        if (senderSignatureStatus.equals(DocumentProtos.SenderSignatureStatus.SenderSignatureCheckedAndInvalid)) {
                            // Both the child sending and the document are marked, so later polls
                            // skip this document and response handling counts it as invalid.
                            childEdmSending.setEdmState(EdmState.OUTBOUND_INVALID_SIGNATURE);
                            em().merge(childEdmSending);
                            childDoc.setLgiSigningInStatus(DocLgiSigningStatus.INVALID_SIGNATURE);
                            em().merge(childDoc);
                            invalidSignatureCount++;
                        } else {
                            // Each flag is also kept per document. The maps hold true entries
                            // only, so readers use BooleanUtils.isTrue and treat a missing id as
                            // false.
                            if (isResponseSignatureRequestedDocument(document)) {
                                responseSignatureRequested = true;
                                responseSignatureRequestedDocInfo.put(childDoc.getId(), true);
                            }
                            if (isNeedToSignConfirmationDocument(document)) {
                                needToSignConfirmation = true;
                                needToSignConfirmationDocInfo.put(childDoc.getId(), true);
                            }
                            if (isNeedToSignRecipientReceiptDocument(document)) {
                                needToSignRecipientReceipt = true;
                                needToSignRecipientReceiptDocInfo.put(childDoc.getId(), true);
                            }
                        }
                        deliveredCount++;
                    }
                } else {
				    deliveredCount++;
                    invalidSignatureCount++;
                }
			}
			if (deliveredCount == childEdmSendings.size()) {
				if (deliveredCount == invalidSignatureCount) { // Ни одного валидного документа
					signalExecution(edmSending, "InvalidSenderSignature");
				} else {
					// The package-level flags are true when any valid child needs the step, and
					// the per-document maps tell the waiting steps which children to check.
					setProcessVariablesAfterDocumentIsSent(card, responseSignatureRequested, needToSignConfirmation, needToSignRecipientReceipt);
					setProcessVariablesAfterPackageDocDocumentIsSent(
							card, responseSignatureRequestedDocInfo, needToSignConfirmationDocInfo, needToSignRecipientReceiptDocInfo);
					signalExecution(edmSending, "Ok");
				}
			}
		}
	}

	/**
	 * Derives the three response flags from one Diadoc document and stores them as process
	 * variables of the card.
	 */
	protected void setProcessVariablesAfterDocumentIsSent(Card card, DocumentProtos.Document document) {
		boolean responseSignatureRequested = isResponseSignatureRequestedDocument(document);
		boolean needToSignConfirmation = isNeedToSignConfirmationDocument(document);
		boolean needToSignRecipientReceipt = isNeedToSignRecipientReceiptDocument(document);

		setProcessVariablesAfterDocumentIsSent(card, responseSignatureRequested, needToSignConfirmation, needToSignRecipientReceipt);
	}

	/**
	 * Stores the three flags under fixed variable names; the process reads them after the send is
	 * confirmed.
	 */
	protected void setProcessVariablesAfterDocumentIsSent(Card card, boolean responseSignatureRequested, boolean needToSignConfirmation, boolean needToSignRecipientReceipt) {
		Map<String, Object> variables = Maps.newHashMap();
		variables.put("responseSignatureRequested", responseSignatureRequested);
		variables.put("needToSignConfirmation", needToSignConfirmation);
		variables.put("needToSignRecipientReceipt", needToSignRecipientReceipt);

		wfWorkerAPI.setProcessVariables(card, variables);
	}

	/**
	 * A response signature is expected when the document has a recipient response status and that
	 * status is not RecipientResponseStatusNotAcceptable.
	 */
	protected boolean isResponseSignatureRequestedDocument(DocumentProtos.Document document) {
		return document.hasRecipientResponseStatus() &&
				!DocumentProtos.RecipientResponseStatus.RecipientResponseStatusNotAcceptable.equals(document.getRecipientResponseStatus());
	}

	protected boolean isNeedToSignConfirmationDocument(DocumentProtos.Document document) {
		return isOperatorConfirmationRequired(document);
	}

	/**
	 * A recipient receipt is expected when receipt metadata with a status exists and that status
	 * is not GeneralReceiptStatusNotAcceptable.
	 */
	protected boolean isNeedToSignRecipientReceiptDocument(DocumentProtos.Document document) {
		return document.hasRecipientReceiptMetadata() &&
				document.getRecipientReceiptMetadata().hasReceiptStatus() &&
				!DocumentProtos.GeneralReceiptStatus.GeneralReceiptStatusNotAcceptable.equals(document.getRecipientReceiptMetadata().getReceiptStatus());
	}

    /**
     * Same test as the receipt check, applied to the operator confirmation metadata.
     */
    private boolean isOperatorConfirmationRequired(DocumentProtos.Document document) {
        return document.hasConfirmationMetadata() &&
                document.getConfirmationMetadata().hasReceiptStatus() &&
                !DocumentProtos.GeneralReceiptStatus.GeneralReceiptStatusNotAcceptable.equals(document.getConfirmationMetadata().getReceiptStatus());
    }

	/**
	 * Stores the per-document maps for a package; processWaitingEdmOperatorResponsePackageDoc
	 * reads them back by these names.
	 */
	protected void setProcessVariablesAfterPackageDocDocumentIsSent(Card card,
						Map<UUID, Boolean> responseSignatureRequestedDocInfo,
						Map<UUID, Boolean> needToSignConfirmationDocInfo,
						Map<UUID, Boolean> needToSignRecipientReceiptDocInfo) {
		Map<String, Object> variables = Maps.newHashMap();
		variables.put("responseSignatureRequestedDocInfo", responseSignatureRequestedDocInfo);
		variables.put("needToSignConfirmationDocInfo", needToSignConfirmationDocInfo);
		variables.put("needToSignRecipientReceiptDocInfo", needToSignRecipientReceiptDocInfo);

		wfWorkerAPI.setProcessVariables(card, variables);
	}

    @Nullable
	protected SignatureInfo loadSignatureInfo(@Nullable AttachmentProtos.Signature signature, String edmMessageId) throws IOException {
		if (signature == null)
			return null;

		String signerBoxId = null;
		if (StringUtils.isNotEmpty(signature.getSignerBoxId())) {
			signerBoxId = DiadocTools.getUuidBoxId(signature.getSignerBoxId());
		}
		AttachmentProtos.Entity entity = signature.getEntity();
		if (entity == null)
			return null;
		TimestampProtos.Timestamp creationTimestamp = entity.getCreationTimestamp();
		Date creationDate = DiadocTools.csTimestampToDate(creationTimestamp);
		byte[] documentContent = diadocApi.GetEntityContent(operatorEdm.getBoxId(), edmMessageId, entity.getEntityId());

		return new SignatureInfo(documentContent, creationDate, signerBoxId);
	}

    @Nullable
	protected SignatureInfo loadSignatureInfoBySignedAttachment(@Nullable AttachmentProtos.SignedAttachment signedAttachment, String edmMessageId) throws IOException {
		if (signedAttachment == null)
			return null;
		AttachmentProtos.Signature signature = signedAttachment.getSignature();
		if (signature == null)
			return null;
		return loadSignatureInfo(signature, edmMessageId);
	}

    @Nullable
	protected SignedAttachmentInfo loadSignedAttachmentInfo(@Nullable AttachmentProtos.SignedAttachment signedAttachment, String edmMessageId, boolean withSignature) throws IOException {
		if (signedAttachment == null)
			return null;
		AttachmentProtos.Attachment attachment = signedAttachment.getAttachment();
		if (attachment == null)
			return null;
		AttachmentProtos.Entity entity = attachment.getEntity();
		if (entity == null)
			return null;


		TimestampProtos.Timestamp creationTimestamp = entity.getCreationTimestamp();
		Date creationDate = DiadocTools.csTimestampToDate(creationTimestamp);
		byte[] documentContent = diadocApi.GetEntityContent(operatorEdm.getBoxId(), edmMessageId, entity.getEntityId());

		SignedAttachmentInfo signedAttachmentInfo = new SignedAttachmentInfo(documentContent, creationDate, attachment.getAttachmentFilename(), attachment.getDisplayFilename());
		if (withSignature) {
			SignatureInfo signatureInfo = loadSignatureInfoBySignedAttachment(signedAttachment, edmMessageId);
			signedAttachmentInfo.setSignatureInfo(signatureInfo);
		}
		return signedAttachmentInfo;
	}

	@Override
	@Nullable
	public SignatureInfo loadDocumentSignatureByEdmSending(EdmSending edmSending) throws IOException {
		List<EdmSending> edmSendings = new ArrayList<>(1);
		edmSendings.add(edmSending);
		List<DocumentWithDocflowProtos.DocumentWithDocflow> documentWithDocflows = loadDocumentDocflows(edmSendings);
		if (documentWithDocflows.size() == 0) {
			throw new RuntimeException("Unable to load docflow for document" +
					(edmSending != null ?
							" (messageId=" + edmSending.getEdmMessageId() + "; entityId=" + edmSending.getEdmEntityId() + ")" :
							""));
		}
		DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow = documentWithDocflows.get(0);
		return loadSignatureInfoBySignedAttachment(docWithDocflow.getDocflow().getDocumentAttachment(), edmSending.getEdmMessageId());
	}

	@Override
	@Nullable
	public SignatureInfo loadDocumentSignature(DocumentProtos.Document document) throws IOException {
		List<DocumentProtos.Document> documents = new ArrayList<>(1);
		documents.add(document);
		List<DocumentWithDocflowProtos.DocumentWithDocflow> documentWithDocflows = loadDocumentDocflowsByDocuments(documents);
		if (documentWithDocflows.size() == 0) {
			throw new RuntimeException("Unable to load docflow for document" +
					(document != null ? " (messageId=" + document.getMessageId() + "; entityId=" + document.getEntityId() + ")" : ""));
		}
		DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow = documentWithDocflows.get(0);
		return loadSignatureInfoBySignedAttachment(docWithDocflow.getDocflow().getDocumentAttachment(), document.getMessageId());
	}

	@Override
	public List<EdmDocumentEvent> checkEdmDocumentEvents() {
		return loadEdmDocumentEvents("lastDocEventAfterIndexKey", "lastDocEventDate");
	}

	/**
	 * Fetches new docflow events, turns them into EdmDocumentEvent rows, stores all rows in one
	 * new transaction, and only then advances the stored index key. The date field is the starting
	 * point when no key exists and is not updated here.
	 */
	protected List<EdmDocumentEvent> loadEdmDocumentEvents(String lastDocEventAfterIndexKeyField, String lastDocEventDateField) {
		List<DocflowApiProtos.DocflowEvent> events = getDocflowEvents((String) operatorEdm.getValue(lastDocEventAfterIndexKeyField), (Date) operatorEdm.getValue(lastDocEventDateField));
		List<EdmDocumentEvent> edmDocumentEvents = new ArrayList<>();
		if (CollectionUtils.isEmpty(events)) {
			return edmDocumentEvents;
		}
		for (DocflowApiProtos.DocflowEvent event : events) {
			List<EdmDocumentEvent> attachedEvents = getEdmDocumentEvents(event);
			edmDocumentEvents.addAll(attachedEvents);
		}

		Transaction tx = persistence.createTransaction();
		try {
			for (EdmDocumentEvent event : edmDocumentEvents) {
				em().persist(event);
			}
			tx.commit();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			log.error(ExceptionUtils.getStackTrace(e));
			// Nothing was stored and the key stays, so the next poll fetches these events again.
			return new ArrayList<>();
		} finally {
			tx.end();
		}

		// events is non-empty here, so the last element exists; with Ascending sort it is the
		// newest event, and its index key becomes the resume point for the next poll.
		ByteString lastIndexKey = events.get(events.size() - 1).getIndexKey();
		operatorEdm.setValue(lastDocEventAfterIndexKeyField, DiadocTools.encodeIndexKey(lastIndexKey));

		return edmDocumentEvents;
	}

	/**
	 * The stored key is text and is decoded by DiadocTools; a malformed key throws
	 * DecoderException.
	 */
	protected DocflowApiProtos.GetDocflowEventsRequest buildGetDocflowEventsRequest(@Nullable String docEventAfterIndexKey, Date docEventDate) throws DecoderException {
		ByteString docEventAfterIndexKeyBs = null;
		if (docEventAfterIndexKey != null)
			docEventAfterIndexKeyBs = DiadocTools.decodeIndexKey(docEventAfterIndexKey);
		return buildGetDocflowEventsRequest(docEventAfterIndexKeyBs, docEventDate);
	}

	/**
	 * Events are requested in ascending order so the last event of a page is the resume point. The
	 * start timestamp applies only when no index key is known, and documents plus previous states
	 * are requested because getEdmDocumentEventTypes compares them.
	 */
	protected DocflowApiProtos.GetDocflowEventsRequest buildGetDocflowEventsRequest(@Nullable ByteString docEventAfterIndexKey, Date docEventDate) {
		TimeBasedFilterProtos.TimeBasedFilter.Builder timeBasedFilterBuilder = TimeBasedFilterProtos.TimeBasedFilter.newBuilder()
				.setSortDirection(TimeBasedFilterProtos.SortDirection.Ascending);
		if (docEventAfterIndexKey == null) {
			TimestampProtos.Timestamp timestampToStart = TimestampProtos.Timestamp.newBuilder()
					.setTicks(DiadocTools.dateToCsTicks(docEventDate))
					.build();
			timeBasedFilterBuilder.setFromTimestamp(timestampToStart);
		}
		DocflowApiProtos.GetDocflowEventsRequest.Builder getDocflowEventsRequestBuilder = DocflowApiProtos.GetDocflowEventsRequest.newBuilder()
				.setPopulateDocuments(true)
				.setPopulatePreviousDocumentStates(true)
				.setFilter(timeBasedFilterBuilder);
		if (docEventAfterIndexKey != null) {
			getDocflowEventsRequestBuilder.setAfterIndexKey(docEventAfterIndexKey);
		}
		return getDocflowEventsRequestBuilder.build();
	}

    /**
     * Pages through docflow events inside getAsyncOperationResult until the processing limit is
     * reached, a page is empty, or a page's TotalCount is not larger than its own size. Any error,
     * including the timeout, becomes a LegalDocException.
     */
    protected List<DocflowApiProtos.DocflowEvent> getDocflowEvents(String lastDocEventAfterIndexKey, final Date
            lastDocEventDate) {
        try {
            final Integer processingLimit = getDocflowEventsProcessingLimit();
            if (processingLimit == null || processingLimit < 1) {
                throw new RuntimeException("ProcessingLimit value must be greater than 0.");
            }
            List<DocflowApiProtos.DocflowEvent> result = getAsyncOperationResult(new Callable<List<DocflowApiProtos
                   .DocflowEvent>>() {
                @Override
                public List<DocflowApiProtos.DocflowEvent> call() throws Exception {
                    List<DocflowApiProtos.DocflowEvent> allEvents = new ArrayList<>(processingLimit);
                    DocflowApiProtos.GetDocflowEventsResponse getDocflowEventsResponse = null;
                    int remainingLimit;
                    do {
                        // The first request resumes from the stored key or date; each later
                        // request resumes after the last event received so far.
                        remainingLimit = processingLimit - allEvents.size();
                        if (remainingLimit > 0) {
                            DocflowApiProtos.GetDocflowEventsRequest getDocflowEventsRequest;
                            if (allEvents.size() > 0) {
                                getDocflowEventsRequest = buildGetDocflowEventsRequest(
                                        allEvents.get(allEvents.size() - 1).getIndexKey(), lastDocEventDate);
                            } else {
                                getDocflowEventsRequest = buildGetDocflowEventsRequest(lastDocEventAfterIndexKey,
                                        lastDocEventDate);
                            }
                            getDocflowEventsResponse = diadocApi.GetDocflowEvents(
                                    operatorEdm.getBoxId(), getDocflowEventsRequest);
                            // A page larger than the remaining room is cut. Example: limit 400
                            // with 370 held keeps 30 events of a 100-event page; if the loop
                            // continues, the next pass finds the remaining limit 0, makes no
                            // request and exits.
                            if (getDocflowEventsResponse.getEventsList().size() <= remainingLimit) {
                                allEvents.addAll(getDocflowEventsResponse.getEventsList());
                            } else {
                                allEvents.addAll(getDocflowEventsResponse.getEventsList().subList(0, remainingLimit));
                            }
                        }
                    } while (getDocflowEventsResponse != null
                            && CollectionUtils.isNotEmpty(getDocflowEventsResponse.getEventsList())
                            && getDocflowEventsResponse.hasTotalCount()
                            && getDocflowEventsResponse.getTotalCount() > getDocflowEventsResponse.getEventsList().size()
                            && remainingLimit > 0);
                    return allEvents;
                }
            });

            log.info(String.format("Received %s document events from EDM", result.size()));
            return result;
        } catch (Exception e) {
            throw new LegalDocException(e);
        }
    }

    /**
     * Creates one event row per detected type, all sharing the event's box, document ids, event id
     * and timestamp; an event with no detected transition adds nothing.
     */
    protected List<EdmDocumentEvent> getEdmDocumentEvents(DocflowApiProtos.DocflowEvent event) {
        List<EdmDocumentEvent> result = new ArrayList<>();
        for (EdmDocumentEventType edmDocumentEventType : getEdmDocumentEventTypes(event)) {
            EdmDocumentEvent edmDocumentEvent = metadata.create(EdmDocumentEvent.class);
            edmDocumentEvent.setBoxId(operatorEdm.getBoxId());
            edmDocumentEvent.setEdmEntityId(event.getDocumentId().getEntityId());
            edmDocumentEvent.setEdmMessageId(event.getDocumentId().getMessageId());
            edmDocumentEvent.setEdmEventId(event.getEventId());
            edmDocumentEvent.setEventDate(DiadocTools.csTimestampToDate(event.getTimestamp()));
            edmDocumentEvent.setEdmDocumentEventType(edmDocumentEventType);
            result.add(edmDocumentEvent);
        }
        return result;
    }

    /**
     * A type is reported when its condition holds in the new document state but not in the
     * previous one, so repeat events for an already signed document add nothing. With no previous
     * state any condition that holds counts, and one event can yield several types.
     */
    protected List<EdmDocumentEventType> getEdmDocumentEventTypes(DocflowApiProtos.DocflowEvent event) {
        List<EdmDocumentEventType> result = new ArrayList<>();
        DocumentWithDocflowProtos.DocumentWithDocflow newState = event.getDocument();
        DocumentWithDocflowProtos.DocumentWithDocflow prevState = event.hasPreviousDocumentState() ?
                event.getPreviousDocumentState() : null;
        if (isRecipientReceiptDocflowFinished(newState) & !isRecipientReceiptDocflowFinished(prevState)) {
            result.add(EdmDocumentEventType.RECIPIENT_RECEIPT_IS_FINISHED);
        }
        if (isEdmOperatorConfirmationDocflowFinished(newState) & !isEdmOperatorConfirmationDocflowFinished(prevState)) {
            result.add(EdmDocumentEventType.EDM_OPERATOR_CONFIRMATION_IS_FINISHED);
        }
        if (isDocumentSignedByRecipient(newState) && !isDocumentSignedByRecipient(prevState)) {
            result.add(EdmDocumentEventType.DOCUMENT_SIGNED_BY_RECIPIENT);
        }
        if (isDocumentRejectedByRecipient(newState) && !isDocumentRejectedByRecipient(prevState)) {
            result.add(EdmDocumentEventType.DOCUMENT_REJECTED_BY_RECIPIENT);
        }
        if (isDocumentDocflowFinished(newState) && !isDocumentDocflowFinished(prevState)) {
            result.add(EdmDocumentEventType.DOCUMENT_DOCFLOW_IS_FINISHED);
        }
        return result;
    }

    /**
     * False for a missing document, a missing docflow, or a docflow without the finished flag.
     */
    protected boolean isDocumentDocflowFinished(@Nullable DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow) {
        if (docWithDocflow != null) {
            if (docWithDocflow.hasDocflow()) {
                return isDocumentDocflowFinished(docWithDocflow.getDocflow());
            }
        }
        return false;
    }

    protected boolean isDocumentDocflowFinished(DocflowProtos.Docflow docflow) {
        if (docflow.hasIsFinished()) {
            return docflow.getIsFinished();
        }
        return false;
    }

    /**
     * Handles outbound sendings that have new relevant events. Packages are expanded to their
     * children, all docflows are fetched in one batch, and each package or document is then
     * processed in its own transaction.
     */
    protected void processWaitingEdmOperatorResponseCards() throws IOException {
        List<EdmSending> edmSendings = loadEdmSendingsWithNewEdmEvents(EdmState.OUTBOUND_WAITING_EDM_OPERATOR_RESPONSE,
                Arrays.asList(EdmDocumentEventType.EDM_OPERATOR_CONFIRMATION_IS_FINISHED,
                        EdmDocumentEventType.RECIPIENT_RECEIPT_IS_FINISHED,
                        EdmDocumentEventType.DOCUMENT_REJECTED_BY_RECIPIENT,
                        EdmDocumentEventType.DOCUMENT_SIGNED_BY_RECIPIENT,
                        EdmDocumentEventType.DOCUMENT_DOCFLOW_IS_FINISHED));
        List<EdmSending> allEdmSendings = new ArrayList<>();
        Map<EdmSending, List<EdmSending>> childEdmSendingMap = new HashMap<>();
        for (EdmSending edmSending : edmSendings) {
            if (EdmSendingType.PACKAGE.equals(edmSending.getEdmSendingType())) {
                List<EdmSending> childEdmSendings = loadChildEdmSendings(edmSending);
                allEdmSendings.addAll(childEdmSendings);
                childEdmSendingMap.put(edmSending, childEdmSendings);
            } else {
                allEdmSendings.add(edmSending);
            }
        }
        // One batch request covers every document; results are paired with sendings by entity id,
        // not by position.
        List<DocumentWithDocflowProtos.DocumentWithDocflow> documentWithDocflows = loadDocumentDocflows(allEdmSendings);
        Map<EdmSending, DocumentWithDocflowProtos.DocumentWithDocflow> docflowsBySending = getDocumentsBySendingMap
                (allEdmSendings, documentWithDocflows);
        for (EdmSending edmSending : edmSendings) {
            if (EdmSendingType.PACKAGE.equals(edmSending.getEdmSendingType())) {
                processWaitingEdmOperatorResponsePackageDoc(edmSending, docflowsBySending, childEdmSendingMap);
            } else {
                processWaitingEdmOperatorResponseCard(edmSending, docflowsBySending);
            }
        }
    }

    /**
     * Checks the three parallel waiting activities independently and signals each one that is
     * complete, attaches the EDM archive depending on which signals fired, then advances the
     * sending's last event date. Errors are logged and roll back this card only.
     */
    protected void processWaitingEdmOperatorResponseCard(EdmSending edmSending, Map<EdmSending,
            DocumentWithDocflowProtos.DocumentWithDocflow> docflowsBySending) throws IOException {
        DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow = docflowsBySending.get(edmSending);
        TsCard card = edmSending.getCard();
        Transaction tx = persistence.getTransaction();
        try {
            boolean isResponseSignatureWaitingState = isCardInOneOfEdmSendingStates(card, "ResponseSignatureWaiting");
            boolean signalResponseSignatureWaitingCardExecuted = false;
            if (isResponseSignatureWaitingState) {
                signalResponseSignatureWaitingCardExecuted =
                        signalResponseSignatureWaitingCard(edmSending, docWithDocflow);
            }
            boolean signalEdmOperatorConfirmationWaitingCardExecuted = false;
            if (isCardInOneOfEdmSendingStates(card, "EdmOperatorConfirmationWaiting")) {
                signalEdmOperatorConfirmationWaitingCardExecuted =
                        signalEdmOperatorConfirmationWaitingCard(edmSending, docWithDocflow);
            }
            boolean signalRecipientReceiptWaitingCardExecuted = false;
            if (isCardInOneOfEdmSendingStates(card, "RecipientReceiptWaiting")) {
                signalRecipientReceiptWaitingCardExecuted =
                        signalRecipientReceiptWaitingCard(edmSending, docWithDocflow);
            }
            // A full archive is built when the response signature was resolved, or when the
            // receipt arrived and no response signature is awaited. Example: a card waiting for
            // both with only the receipt done falls to the else branch and only refreshes an
            // archive that already exists.
            if (signalResponseSignatureWaitingCardExecuted
                    || signalRecipientReceiptWaitingCardExecuted && !isResponseSignatureWaitingState) {
                createEdmArchiveAttachment(edmSending);
            } else {
                if (signalEdmOperatorConfirmationWaitingCardExecuted
                        || signalRecipientReceiptWaitingCardExecuted) {
                    createEdmArchiveAttachmentIfExists(edmSending);
                }
            }

            // The sending was loaded in an earlier transaction, so a managed copy is fetched to
            // record the new event date in this one.
            EdmSending reloadedEdmSending = em().find(EdmSending.class, edmSending.getId());
            // Moving the date forward makes the native query of loadEdmSendingsWithNewEdmEvents
            // stop returning this sending for events already handled.
            if (setEdmSendingNewDocLastEventDate(reloadedEdmSending, docWithDocflow)) {
                em().merge(reloadedEdmSending);
            }

            tx.commit();
        } catch (Exception e) {
            log.error(String.format("Error while processing response for card %s", card.getId()));
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }
    }

    /**
     * Package counterpart of processWaitingEdmOperatorResponseCard: reads the per-document maps
     * from process variables, resolves the response-signature, confirmation and receipt waits for
     * the children, attaches archives, and advances every child's last event date.
     */
    protected void processWaitingEdmOperatorResponsePackageDoc(EdmSending edmSending, Map<EdmSending,
            DocumentWithDocflowProtos.DocumentWithDocflow> docflowsBySending, Map<EdmSending, List<EdmSending>>
            childEdmSendingMap) throws IOException {
        TsCard packageDocCard = edmSending.getCard();
        List<EdmSending> childEdmSendings = childEdmSendingMap.get(edmSending);
        Map<String, Object> processVariables = wfWorkerAPI.getProcessVariables(packageDocCard);
        Transaction tx = persistence.getTransaction();
        try {
            boolean isResponseSignatureWaitingState = isCardInOneOfEdmSendingStates(packageDocCard,
                    "ResponseSignatureWaiting");

            // The result of the response-signature check is not used for archive decisions here,
            // since signalResponseSignatureWaitingPackageDocCard creates archives for the children
            // it resolves itself.
            if (isResponseSignatureWaitingState) {
                Map<UUID, Boolean> responseSignatureRequestedDocInfo =
                        (Map<UUID, Boolean>) processVariables.get("responseSignatureRequestedDocInfo");
                signalResponseSignatureWaitingPackageDocCard(edmSending, childEdmSendings, docflowsBySending,
                        responseSignatureRequestedDocInfo);
            }

            boolean signalEdmOperatorConfirmationWaitingCardExecuted = false;
            Map<UUID, Boolean> needToSignConfirmationDocInfo =
                    (Map<UUID, Boolean>) processVariables.get("needToSignConfirmationDocInfo");
            if (isCardInOneOfEdmSendingStates(packageDocCard, "EdmOperatorConfirmationWaiting")) {
                signalEdmOperatorConfirmationWaitingCardExecuted =
                        signalEdmOperatorConfirmationWaitingPackageDocCard(edmSending, childEdmSendings,
                                docflowsBySending, needToSignConfirmationDocInfo);
            }

            boolean signalRecipientReceiptWaitingCardExecuted = false;
            Map<UUID, Boolean> needToSignRecipientReceiptDocInfo =
                    (Map<UUID, Boolean>) processVariables.get("needToSignRecipientReceiptDocInfo");
            if (isCardInOneOfEdmSendingStates(packageDocCard, "RecipientReceiptWaiting")) {
                signalRecipientReceiptWaitingCardExecuted = signalRecipientReceiptWaitingPackageDocCard(edmSending,
                        childEdmSendings, docflowsBySending, needToSignRecipientReceiptDocInfo);
            }
            // When receipts completed, children that needed a receipt get an archive: those also
            // awaiting a response signature only refresh an existing one, the others get one built
            // now. Otherwise a completed confirmation refreshes existing archives of children that
            // needed a confirmation.
            if (signalRecipientReceiptWaitingCardExecuted) {
                for (EdmSending childEdmSending : childEdmSendings) {
                    if (BooleanUtils.isTrue(needToSignRecipientReceiptDocInfo.get(childEdmSending.getCard().getId()))) {
                        if ((childEdmSending.getResponseSignatureRequired())) {
                            createEdmArchiveAttachmentIfExists(childEdmSending);
                        } else {
                            createEdmArchiveAttachment(childEdmSending);
                        }
                    }
                }
            } else if (signalEdmOperatorConfirmationWaitingCardExecuted) {
                for (EdmSending childEdmSending : childEdmSendings) {
                    if (BooleanUtils.isTrue(needToSignConfirmationDocInfo.get(childEdmSending.getCard().getId()))) {
                        createEdmArchiveAttachmentIfExists(childEdmSending);
                    }
                }
            }
            // Each child is fetched as a managed entity, and its docflow is looked up with that
            // entity before the date is moved forward.
            for (EdmSending childEdmSending : childEdmSendings) {
                EdmSending reloadedChildEdmSending = em().find(EdmSending.class,
                        childEdmSending.getId());
                DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow = docflowsBySending.get(
                        reloadedChildEdmSending);
                if (setEdmSendingNewDocLastEventDate(reloadedChildEdmSending, docWithDocflow)) {
                    em().merge(reloadedChildEdmSending);
                }
            }
            tx.commit();
        } catch (Exception e) {
            log.error(String.format("Error while processing response for packageDoc card %s", packageDocCard.getId
                    ()));
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }
    }

    /**
     * Settles inbound documents waiting for the recipient's decision in one transaction. A package
     * is settled once no child is still waiting, becoming invalid if any child is invalid and
     * finished otherwise.
     */
    protected void checkInboundWaitingDocs() throws IOException, FileStorageException {
        List<EdmSending> edmSendings = loadEdmSendings(EdmState.INBOUND_WAITING, Arrays.asList(EdmSendingType.DOCUMENT
                , EdmSendingType.PACKAGE));
        Transaction tx = persistence.getTransaction();
        try {
            for (EdmSending edmSending : edmSendings) {
                if (EdmSendingType.DOCUMENT.equals(edmSending.getEdmSendingType())) {
                    processInboundWaitingDoc(edmSending);
                } else {
                    List<EdmSending> childEdmSendings = loadChildEdmSendings(edmSending);
                    Set<EdmState> childEdmStates = new HashSet<>(childEdmSendings.size());
                    for (EdmSending childEdmSending : childEdmSendings) {
                        childEdmStates.add(processInboundWaitingDoc(childEdmSending));
                    }
                    // Example: children finished, finished and invalid give the package
                    // INBOUND_INVALID_SIGNATURE; a child still waiting leaves the package
                    // unchanged until a later poll.
                    if (!childEdmStates.contains(EdmState.INBOUND_WAITING)) {
                        if (childEdmStates.contains(EdmState.INBOUND_INVALID_SIGNATURE)) {
                            edmSending.setEdmState(EdmState.INBOUND_INVALID_SIGNATURE);
                        } else {
                            edmSending.setEdmState(EdmState.INBOUND_FINISHED);
                        }
                        em().merge(edmSending);
                    }
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Changes only sendings in INBOUND_WAITING; the current state is returned either way so that a
     * package can be settled from its children.
     */
    protected EdmState processInboundWaitingDoc(EdmSending edmSending) throws IOException, FileStorageException {
        if (EdmState.INBOUND_WAITING.equals(edmSending.getEdmState())) {
            // Without a required response signature the document is finished at once; otherwise
            // the recipient response status from Diadoc decides.
            if (edmSending.getResponseSignatureRequired()) {
                DocumentProtos.Document document = loadDocument(edmSending);
                // No response status leaves the sending unchanged. InvalidRecipientSignature marks
                // it invalid, and any status other than WaitingForRecipientSignature finishes it;
                // each settled sending gets an EDM archive.
                if (document.hasRecipientResponseStatus()) {
                    DocumentProtos.RecipientResponseStatus recipientResponseStatus =
                            document.getRecipientResponseStatus();
                    if (recipientResponseStatus.equals(
                            DocumentProtos.RecipientResponseStatus.InvalidRecipientSignature)) {
                        edmSending.setEdmState(EdmState.INBOUND_INVALID_SIGNATURE);
                        createEdmArchiveAttachment(edmSending);
                    } else if (!DocumentProtos.RecipientResponseStatus.WaitingForRecipientSignature.equals
                            (document.getRecipientResponseStatus())) {
                        edmSending.setEdmState(EdmState.INBOUND_FINISHED);
                        createEdmArchiveAttachment(edmSending);
                    }
                    em().merge(edmSending);
                }
            } else {
                edmSending.setEdmState(EdmState.INBOUND_FINISHED);
                createEdmArchiveAttachment(edmSending);
                em().merge(edmSending);
            }
        }
        return edmSending.getEdmState();
    }

    /**
     * Moves the stored last event date forward only. Example: stored 10:00 and docflow 10:05
     * update it and return true, while 09:55 leaves it and returns false, so callers merge only on
     * change.
     */
    protected boolean setEdmSendingNewDocLastEventDate(EdmSending edmSending,
                                                       DocumentWithDocflowProtos.DocumentWithDocflow
                                                               docWithDocflow) {
        TimestampProtos.Timestamp lastEventTimestamp = docWithDocflow.getLastEventTimestamp();
        if (lastEventTimestamp != null) {
            Date docflowLastEventDate = DiadocTools.csTimestampToDate(lastEventTimestamp);
            if (edmSending.getLastDocEventDate() == null
                    || docflowLastEventDate.after(edmSending.getLastDocEventDate())) {
                edmSending.setLastDocEventDate(docflowLastEventDate);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the attachment of the given type when the card has none; otherwise adds a new
     * unsigned version with the received data, time and name. The received signature is added to
     * the previous signatures only when saveOldSigns is true.
     */
    protected void createOrUpdateIncomingAttachment(Card card, SignedAttachmentInfo signedAttachmentInfo,
                                                    String code, String name, String ext,
                                                    boolean saveOldSigns)
            throws FileStorageException {
        CardAttachment lastVersionCardAttachment = getLastAttachmentVersionWithType(card, code);
        if (lastVersionCardAttachment == null) {
            createIncomingAttachment(card, signedAttachmentInfo, name, code, ext);
        } else {
            CardAttachment cardAttachment = addNewAttachmentVersion(card, lastVersionCardAttachment,
                    signedAttachmentInfo.getData(), false, false, signedAttachmentInfo.getCreationDate(),
                    null, name);
            // The extension argument matters only when a new attachment is created; versions keep
            // the extension of the previous file.
            createIncomingAttachmentSign(cardAttachment, signedAttachmentInfo.getSignatureInfo(),
                    saveOldSigns ? lastVersionCardAttachment.getSignatures() : null);
        }
    }

    /**
     * For incoming buyer titles previous signatures are not carried over, so each new version
     * holds just the signature received with it.
     */
    protected void createOrUpdateIncomingBuyerTitleAttachment(Card card, SignedAttachmentInfo signedAttachmentInfo)
            throws FileStorageException {
        String name = messages.getMessage(TsDiadocApi.class, "incomingBuyerTitleAttachmentName");
        createOrUpdateIncomingAttachment(card, signedAttachmentInfo, "AttachmentType.incomingBuyerTitle",
                name, BUYER_TITLE_ATTACHMENT_EXT, false);
    }

    protected void createOrUpdateIncomingSignatureRejectionAttachment(Card card,
                                                                      SignedAttachmentInfo signedAttachmentInfo)
            throws FileStorageException {
        String name = messages.getMessage(TsDiadocApi.class, "incomingSignatureRejectionAttachmentName");
        createOrUpdateIncomingAttachment(card, signedAttachmentInfo,
                "AttachmentType.incomingSignatureRejection", name, SIGNATURE_REJECTION_ATTACHMENT_EXT,
                false);
    }

    /**
     * Adds a signed version of the outgoing attachment named in the signature details, with the
     * same content, and appends the recipient's signature to the signatures of the previous
     * version. Nothing happens when that attachment is no longer the latest version.
     */
    protected void updateOutgoingDocumentAttachment(Card card, SignatureInfo signatureInfo)
            throws FileStorageException {
        CardAttachment lastVersionCardAttachment = getLastOutgoingDocumentAttachmentVersion(card);
        if (lastVersionCardAttachment != null) {
            CardAttachment cardAttachment = addNewAttachmentVersion(card, lastVersionCardAttachment, null, false, true,
                    signatureInfo.getCreationDate(), null);
            createIncomingAttachmentSign(cardAttachment, signatureInfo, lastVersionCardAttachment.getSignatures());
        }
    }

    /**
     * Stores the recipient's answer for a signed document. For XML bilateral and outbound UTD
     * docflows the buyer title is saved as an incoming attachment with its signature; for a plain
     * bilateral docflow the recipient signature is added to the outgoing attachment.
     */
    protected void createSignedByRecipientAttachments(EdmSending edmSending, DocflowProtos.Docflow docflow) throws IOException, FileStorageException {
        Card card = em().find(Card.class, edmSending.getCard().getId(), new String[]{"edmSendingPreparation"});
        XmlBilateralDocflowProtos.BuyerTitleDocflow buyerTitleDocflow = null;
        if (docflow.hasXmlBilateralDocflow()) {
            if (docflow.getXmlBilateralDocflow().hasBuyerTitleDocflow())
                buyerTitleDocflow = docflow.getXmlBilateralDocflow().getBuyerTitleDocflow();
        } else if (docflow.hasOutboundUniversalTransferDocumentDocflow()) {
            if (docflow.getOutboundUniversalTransferDocumentDocflow().hasBuyerTitleDocflow())
                buyerTitleDocflow = docflow.getOutboundUniversalTransferDocumentDocflow().getBuyerTitleDocflow();
        } else if (docflow.hasBilateralDocflow() && docflow.getBilateralDocflow().hasRecipientSignatureDocflow()) {
            AttachmentProtos.Signature signature = docflow.getBilateralDocflow().getRecipientSignatureDocflow().getRecipientSignature();
            SignatureInfo signatureInfo = loadSignatureInfo(signature, edmSending.getEdmMessageId());
            updateOutgoingDocumentAttachment(card, signatureInfo);
        }
        if (buyerTitleDocflow != null) {
            AttachmentProtos.SignedAttachment signedAttachment = buyerTitleDocflow.getBuyerTitleAttachment();
            SignedAttachmentInfo signedAttachmentInfo = loadSignedAttachmentInfo(signedAttachment, edmSending.getEdmMessageId(), true);
            createOrUpdateIncomingBuyerTitleAttachment(card, signedAttachmentInfo);
        }
    }

    /**
     * Stores the recipient's signed rejection as an incoming attachment, taken from the first
     * docflow kind present in the order XML bilateral, outbound UTD, bilateral.
     */
    protected void createRejectedByRecipientAttachments(EdmSending edmSending, DocflowProtos.Docflow docflow) throws IOException, FileStorageException {
        RecipientSignatureRejectionDocflowProtos.RecipientSignatureRejectionDocflow recipientSignatureRejectionDocflow = null;

        if (docflow.hasXmlBilateralDocflow()) {
            if (docflow.getXmlBilateralDocflow().hasRecipientSignatureRejectionDocflow())
                recipientSignatureRejectionDocflow = docflow.getXmlBilateralDocflow().getRecipientSignatureRejectionDocflow();
        } else if (docflow.hasOutboundUniversalTransferDocumentDocflow()) {
            if (docflow.getOutboundUniversalTransferDocumentDocflow().hasRecipientSignatureRejectionDocflow())
                recipientSignatureRejectionDocflow = docflow.getOutboundUniversalTransferDocumentDocflow().getRecipientSignatureRejectionDocflow();
        } else if (docflow.hasBilateralDocflow() && docflow.getBilateralDocflow().hasRecipientSignatureRejectionDocflow()) {
            recipientSignatureRejectionDocflow = docflow.getBilateralDocflow().getRecipientSignatureRejectionDocflow();
        }

        if (recipientSignatureRejectionDocflow != null) {
            Card card = em().find(Card.class, edmSending.getCard().getId(), new String[]{"edmSendingPreparation"});
            AttachmentProtos.SignedAttachment signedAttachment = recipientSignatureRejectionDocflow.getRecipientSignatureRejectionAttachment();
            SignedAttachmentInfo signedAttachmentInfo = loadSignedAttachmentInfo(signedAttachment, edmSending.getEdmMessageId(), true);
            createOrUpdateIncomingSignatureRejectionAttachment(card, signedAttachmentInfo);
        }
    }

    /**
     * The archive bytes are built from the sending's card as passed in, while the attachment is
     * attached to the freshly loaded card. The stored file name is fixed, and the display name
     * comes from the message pack. When the operator gives no archive, nothing is attached.
     */
    protected void createEdmArchiveAttachment(EdmSending edmSending) throws FileStorageException {
        Card card = em().find(Card.class, edmSending.getCard().getId(), new String[]{"edmSendingPreparation"});
        byte[] data = createDocumentZip(edmSending.getCard(), edmSending);
        if (data == null)
            return;

        String name = messages.getMessage(TsDiadocApi.class, "edmArchiveAttachmentName");
        createOrUpdateIncomingAttachment(card,
                new SignedAttachmentInfo(data, this.timeSource.currentTimestamp(), EDM_ARCHIVE_ATTACHMENT_NAME, name),
                "AttachmentType.edmArchive",
                name,
                EDM_ARCHIVE_ATTACHMENT_EXT,
                false
        );
    }

    /**
     * Rebuilds the archive only when the card already has one, so later stages refresh an existing
     * archive without creating the first one.
     */
    protected void createEdmArchiveAttachmentIfExists(EdmSending edmSending) throws FileStorageException {
        Card card = em().find(Card.class, edmSending.getCard().getId(), new String[]{"edmSendingPreparation"});
        CardAttachment lastVersionCardAttachment = getLastAttachmentVersionWithType(card, "AttachmentType.edmArchive");
        if (lastVersionCardAttachment != null)
            createEdmArchiveAttachment(edmSending);
    }

    /**
     * Signals Signed or Refused on the ResponseSignatureWaiting activity after storing the
     * recipient's files. A docflow that reports both is handled as signed, and false means the
     * recipient has not answered yet.
     */
    protected boolean signalResponseSignatureWaitingCard(EdmSending edmSending, DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow) throws IOException, FileStorageException {
        boolean executed = false;

        boolean documentSignedByRecipient = isDocumentSignedByRecipient(docWithDocflow.getDocflow());
        boolean documentRejectedByRecipient = isDocumentRejectedByRecipient(docWithDocflow.getDocflow());

        if (documentSignedByRecipient) {
            createSignedByRecipientAttachments(edmSending, docWithDocflow.getDocflow());

            signalExecution(edmSending,
                    getFullEdmActivityName(edmSending.getCard().getState(), "ResponseSignatureWaiting"),
                    "Signed",
                    null
            );
            executed = true;
        } else if (documentRejectedByRecipient) {
            createRejectedByRecipientAttachments(edmSending, docWithDocflow.getDocflow());

            // The Refused signal carries the recipient's rejection text as the comment parameter
            // of the transition.
            signalExecution(edmSending,
                    getFullEdmActivityName(edmSending.getCard().getState(), "ResponseSignatureWaiting"),
                    "Refused",
                    getSignatureRejectionComment(edmSending, docWithDocflow.getDocflow())
            );
            executed = true;
        }

        return executed;
    }

    /**
     * Collects the recipient's answers for children that both require and requested a response
     * signature. Answers stored by earlier polls are counted from the document status, so their
     * files are not created twice, and the package is signalled once no child is still waiting.
     */
    protected boolean signalResponseSignatureWaitingPackageDocCard(
            EdmSending edmSending,
            List<EdmSending> childEdmSendings,
            Map<EdmSending, DocumentWithDocflowProtos.DocumentWithDocflow> docflowsBySending,
            Map<UUID, Boolean> responseSignatureRequestedDocInfo) throws IOException, FileStorageException {

        int documentSignedByRecipientCount = 0;
        int documentRejectedByRecipientCount = 0;
        int invalidSignatureWithResponseRequiredCount = 0;
        boolean processingNotComplete = false;
        String signatureRejectionComment = null;

        for (EdmSending childEdmSending : childEdmSendings) {
            if (childEdmSending.getResponseSignatureRequired()) {
                Doc doc = (Doc) childEdmSending.getCard();
                doc = em().reload(doc, "_local");
                // Children marked invalid at sending time are counted separately, and any such
                // child forces the mixed outcome.
                if (!DocLgiSigningStatus.INVALID_SIGNATURE.equals(doc.getLgiSigningInStatus())) {
                    if (BooleanUtils.isTrue(responseSignatureRequestedDocInfo.get(doc.getId()))) {
                        // SIGNED and REFUSED are written below when an answer is first seen, so a
                        // later poll counts the child without reading its docflow again.
                        if (DocLgiSigningStatus.SIGNED.equals(doc.getLgiSigningOutStatus())) {
                            documentSignedByRecipientCount++;
                        } else if (DocLgiSigningStatus.REFUSED.equals(doc.getLgiSigningOutStatus())) {
                            documentRejectedByRecipientCount++;
                        } else {
                            DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow = docflowsBySending.get(childEdmSending);
                            boolean documentSignedByRecipient = isDocumentSignedByRecipient(docWithDocflow.getDocflow());
                            boolean documentRejectedByRecipient = isDocumentRejectedByRecipient(docWithDocflow.getDocflow());

                            // An unanswered child makes the method return false after the loop,
                            // while answers found for other children in this pass are still
                            // stored.
                            if (!documentSignedByRecipient && !documentRejectedByRecipient) {
                                processingNotComplete = true;
                            }

                            if (documentSignedByRecipient) {
                                documentSignedByRecipientCount++;
                                createSignedByRecipientAttachments(childEdmSending, docWithDocflow.getDocflow());

                                doc.setLgiSigningOutStatus(DocLgiSigningStatus.SIGNED);
                                em().merge(doc);
                            }
                            if (documentRejectedByRecipient) {
                                documentRejectedByRecipientCount++;
                                createRejectedByRecipientAttachments(childEdmSending, docWithDocflow.getDocflow());

                                String docSignatureRejectionComment = getSignatureRejectionComment(childEdmSending, docWithDocflow.getDocflow());
                                createDocSignatureRejectionCardComment(doc, docSignatureRejectionComment);
                                // The first rejection text found becomes the package comment; each
                                // rejected child also gets its own card comment.
                                if (signatureRejectionComment == null)
                                    signatureRejectionComment = docSignatureRejectionComment;

                                doc.setLgiSigningOutStatus(DocLgiSigningStatus.REFUSED);
                                em().merge(doc);
                            }
                            if (documentSignedByRecipient || documentRejectedByRecipient)
                                createEdmArchiveAttachment(childEdmSending);
                        }
                    }
                } else
                    invalidSignatureWithResponseRequiredCount++;
            }
        }

        // Returning false keeps the package waiting; the statuses stored for answered children let
        // the next poll pick up from there.
        if (processingNotComplete)
            return false;

        // Mixed outcomes across the package (or any invalid signature) are signalled as a separate transition
        if ((invalidSignatureWithResponseRequiredCount > 0) || ((documentSignedByRecipientCount > 0) && (documentRejectedByRecipientCount > 0))) {
            signalExecution(edmSending,
                    getFullEdmActivityName(edmSending.getCard().getState(), "ResponseSignatureWaiting"),
                    "VariousResponseSignatureResults",
                    null);
        } else if (documentSignedByRecipientCount > 0)
            signalExecution(edmSending,
                    getFullEdmActivityName(edmSending.getCard().getState(), "ResponseSignatureWaiting"),
                    "Signed",
                    null);
        else {
            // The rejection text is passed when the package is locked or exactly one child was
            // rejected. Example: unlocked with two rejections passes null, locked with two passes
            // the first text found.
            String signalSignatureRejectionComment = (!edmSending.getLocked()) && (documentRejectedByRecipientCount != 1) ? null : signatureRejectionComment;
            signalExecution(edmSending,
                    getFullEdmActivityName(edmSending.getCard().getState(), "ResponseSignatureWaiting"),
                    "Refused",
                    signalSignatureRejectionComment);
        }

        return true;
    }

    /**
     * Builds a comment with a title from the message pack and the rejection text on the next line;
     * a null text leaves just the title.
     */
    protected void createDocSignatureRejectionCardComment(Doc doc, @Nullable String signatureRejectionComment) {
        StringBuilder commentStrSb = new StringBuilder();
        commentStrSb.append(messages.getMessage(TsDiadocApi.class, "signatureRejectionCardCommentTitle"));
        commentStrSb.append('\n');

        if (signatureRejectionComment != null) {
            commentStrSb.append(signatureRejectionComment);
        }

        createUserCardComment(doc, commentStrSb.toString());
    }

    /**
     * Long text is cut to MAX_COMMENT_LENGTH plus an ellipsis. The comment is built by a prototype
     * creator bean, and saving errors are only logged, so rejection handling continues without the
     * comment.
     */
    protected void createUserCardComment(Card card, String commentContent) {
        String comment = commentContent;
        if (comment.length() > MAX_COMMENT_LENGTH) {
            comment = comment.substring(0, MAX_COMMENT_LENGTH) + "...";
        }

        UserCardCommentCreator cardCommentCreator = (UserCardCommentCreator) AppBeans.getPrototype(UserCardCommentCreator.NAME,
                new Object[]{getUserCardCommentCreatorAttributes(card, comment)});
        try {
            cardCommentService.persistCardComment(cardCommentCreator.createCardComment());
        } catch (Exception e) {
            log.error("User card comment creation error", e);
        }
    }

    /**
     * Parameters for a custom comment with no parent comment and empty maps for users to message
     * and for repeated-user indexes.
     */
    protected Map<String, Object> getUserCardCommentCreatorAttributes(Card card, String comment) {
        Map<String, Object> params = new HashMap<>();
        params.put(UserCardCommentCreator.CARD_PARAM, card);
        params.put(UserCardCommentCreator.CARD_COMMENT_TYPE_PARAM, CardCommentType.CUSTOM);
        params.put(UserCardCommentCreator.USER_COMMENT_PARAM, comment);
        params.put(UserCardCommentCreator.USERS_FOR_MESSAGE_PARAM, new HashMap<>(0));
        params.put(UserCardCommentCreator.PARENT_CARD_COMMENT_PARAM, null);
        params.put(UserCardCommentCreator.INDEX_FOR_REPEATED_USERS, new HashMap<>(0));

        return params;
    }

    protected boolean isDocumentSignedByRecipient(@Nullable DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow) {
        if ((docWithDocflow == null) || !docWithDocflow.hasDocflow()) {
            return false;
        }

        return isDocumentSignedByRecipient(docWithDocflow.getDocflow());
    }

    /**
     * Reads the recipient-signed flag from the first docflow kind present, in the order XML
     * bilateral, outbound UTD, bilateral; other kinds count as not signed.
     */
    protected boolean isDocumentSignedByRecipient(DocflowProtos.Docflow docflow) {
        if (docflow.hasXmlBilateralDocflow()) {
            return docflow.getXmlBilateralDocflow().getIsDocumentSignedByRecipient();
        } else if (docflow.hasOutboundUniversalTransferDocumentDocflow()) {
            return docflow.getOutboundUniversalTransferDocumentDocflow().getIsDocumentSignedByRecipient();
        } else if (docflow.hasBilateralDocflow()) {
            return docflow.getBilateralDocflow().getIsDocumentSignedByRecipient();
        } else
            return false;
    }

    protected boolean isDocumentRejectedByRecipient(@Nullable DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow) {
        if ((docWithDocflow == null) || !docWithDocflow.hasDocflow()) {
            return false;
        }

        return isDocumentRejectedByRecipient(docWithDocflow.getDocflow());
    }

    /**
     * Same docflow order as isDocumentSignedByRecipient, reading the rejected flag instead.
     */
    protected boolean isDocumentRejectedByRecipient(DocflowProtos.Docflow docflow) {
        if (docflow.hasXmlBilateralDocflow()) {
            return docflow.getXmlBilateralDocflow().getIsDocumentRejectedByRecipient();
        } else if (docflow.hasOutboundUniversalTransferDocumentDocflow()) {
            return docflow.getOutboundUniversalTransferDocumentDocflow().getIsDocumentRejectedByRecipient();
        } else if (docflow.hasBilateralDocflow())
            return docflow.getBilateralDocflow().getIsDocumentRejectedByRecipient();
        else
            return false;
    }

    /**
     * Signals Ok on the EdmOperatorConfirmationWaiting activity once the confirmation docflow is
     * finished, and reports whether it did.
     */
    protected boolean signalEdmOperatorConfirmationWaitingCard(EdmSending edmSending, DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow) {
        boolean executed = false;

        if (isEdmOperatorConfirmationDocflowFinished(docWithDocflow)) {
            signalExecution(edmSending,
                    getFullEdmActivityName(edmSending.getCard().getState(),
                            "EdmOperatorConfirmationWaiting"),
                    "Ok",
                    null
            );
            executed = true;
        }

        return executed;
    }

    /**
     * getConfirmationDocflow returns a confirmation just for invoice and outbound UTD docflows, so
     * other kinds and a missing document count as not finished.
     */
    protected boolean isEdmOperatorConfirmationDocflowFinished(@Nullable DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow) {
        if (docWithDocflow != null) {
            InvoiceDocflowProtos.InvoiceConfirmationDocflow confirmationDocflow = getConfirmationDocflow(docWithDocflow.getDocflow());
            return (confirmationDocflow != null) && confirmationDocflow.getIsFinished();
        }
        return false;
    }

    /**
     * Signals Ok for the package once every child flagged as needing a confirmation has a finished
     * one. The first unfinished child returns false, and with no flagged child the signal is sent
     * at once.
     */
    protected boolean signalEdmOperatorConfirmationWaitingPackageDocCard(EdmSending edmSending,
                                                                         List<EdmSending> childEdmSendings,
                                                                         Map<EdmSending, DocumentWithDocflowProtos.DocumentWithDocflow> docflowsBySending,
                                                                         Map<UUID, Boolean> needToSignConfirmationDocInfo) {
        for (EdmSending childEdmSending : childEdmSendings) {
            Doc doc = (Doc) childEdmSending.getCard();
            if (BooleanUtils.isTrue(needToSignConfirmationDocInfo.get(doc.getId()))) {
                DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow = docflowsBySending.get(childEdmSending);
                InvoiceDocflowProtos.InvoiceConfirmationDocflow confirmationDocflow = getConfirmationDocflow(docWithDocflow.getDocflow());
                if ((confirmationDocflow == null) || !confirmationDocflow.getIsFinished())
                    return false;
            }
        }

        signalExecution(edmSending,
                getFullEdmActivityName(edmSending.getCard().getState(),
                        "EdmOperatorConfirmationWaiting"),
                "Ok",
                null);

        return true;
    }

    /**
     * Returns null for docflow kinds that carry no confirmation docflow.
     */
    protected InvoiceDocflowProtos.InvoiceConfirmationDocflow getConfirmationDocflow(DocflowProtos.Docflow docflow) {
        if (docflow.hasOutboundInvoiceDocflow()) {
            return docflow.getOutboundInvoiceDocflow().getConfirmationDocflow();
        } else if (docflow.hasOutboundUniversalTransferDocumentDocflow()) {
            return docflow.getOutboundUniversalTransferDocumentDocflow().getConfirmationDocflow();
        }
        return null;
    }

    /**
     * Signals Ok on RecipientReceiptWaiting once the receipt docflow is finished, and reports
     * whether it did.
     */
    protected boolean signalRecipientReceiptWaitingCard(EdmSending edmSending, DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow) {
        boolean executed = false;

        boolean receiptWasProcessed = isRecipientReceiptDocflowFinished(docWithDocflow.getDocflow());

        if (receiptWasProcessed) {
            signalExecution(edmSending,
                    getFullEdmActivityName(edmSending.getCard().getState(),
                            "RecipientReceiptWaiting"),
                    "Ok", null);
            executed = true;
        }

        return executed;
    }

    /**
     * Same all-children rule as the confirmation check, applied to children flagged as needing a
     * recipient receipt.
     */
    protected boolean signalRecipientReceiptWaitingPackageDocCard(EdmSending edmSending,
                                                                  List<EdmSending> childEdmSendings,
                                                                  Map<EdmSending, DocumentWithDocflowProtos.DocumentWithDocflow> docflowsBySending,
                                                                  Map<UUID, Boolean> needToSignRecipientReceiptDocInfo) {

        for (EdmSending childEdmSending : childEdmSendings) {
            Doc doc = (Doc) childEdmSending.getCard();
            if (BooleanUtils.isTrue(needToSignRecipientReceiptDocInfo.get(doc.getId()))) {
                DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow = docflowsBySending.get(childEdmSending);
                if (!isRecipientReceiptDocflowFinished(docWithDocflow.getDocflow()))
                    return false;
            }
        }

        signalExecution(edmSending,
                getFullEdmActivityName(edmSending.getCard().getState(),
                        "RecipientReceiptWaiting"),
                "Ok", null);

        return true;
    }

    protected boolean isRecipientReceiptDocflowFinished(@Nullable DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow) {
        if ((docWithDocflow != null) && docWithDocflow.hasDocflow()) {
            return isRecipientReceiptDocflowFinished(docWithDocflow.getDocflow());
        } else
            return false;
    }

    /**
     * Reads the receipt finished flag from the first docflow kind present, in the order outbound
     * invoice, XML bilateral, bilateral, outbound UTD; other kinds give false.
     */
    protected boolean isRecipientReceiptDocflowFinished(DocflowProtos.Docflow docflow) {
        if (docflow.hasOutboundInvoiceDocflow()) {
            return docflow.getOutboundInvoiceDocflow().getReceiptDocflow().getIsFinished();
        } else if (docflow.hasXmlBilateralDocflow()) {
            return docflow.getXmlBilateralDocflow().getReceiptDocflow().getIsFinished();
        } else if (docflow.hasBilateralDocflow()) {
            return docflow.getBilateralDocflow().getReceiptDocflow().getIsFinished();
        } else if (docflow.hasOutboundUniversalTransferDocumentDocflow()) {
            return docflow.getOutboundUniversalTransferDocumentDocflow().getReceiptDocflow().getIsFinished();
        }
        return false;
    }

    /**
     * Requests the docflows of all given sendings in one batch from the operator box. The result
     * comes in Diadoc's order, so callers pair it by entity id or take the single element.
     */
    protected List<DocumentWithDocflowProtos.DocumentWithDocflow> loadDocumentDocflows(List<EdmSending> edmSendings) throws IOException {
        DocflowApiProtos.GetDocflowBatchRequest.Builder builder =
                DocflowApiProtos.GetDocflowBatchRequest.newBuilder();

        for (EdmSending edmSending:edmSendings) {
            DocflowApiProtos.GetDocflowRequest.Builder request = DocflowApiProtos.GetDocflowRequest.newBuilder()
                    .setDocumentId(DocumentIdProtos.DocumentId.newBuilder().setEntityId(edmSending.getEdmEntityId())
                            .setMessageId(edmSending.getEdmMessageId()).build()
                    ).setLastEventId("");
            builder.addRequests(request);
        }

        DocflowApiProtos.GetDocflowBatchRequest request = builder.build();
        DocflowApiProtos.GetDocflowBatchResponse response =
                diadocApi.GetDocflows(operatorEdm.getBoxId(), request);

        return response.getDocumentsList();
    }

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
     * The card state is a comma-separated list of parallel states. Example: "A_Review,
     * B_ResponseSignatureWaiting" with ResponseSignatureWaiting returns
     * "B_ResponseSignatureWaiting". A blank state is returned as is and no match gives null.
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

    /**
     * Reads the rejection text from the recipient's rejection attachment. A file without a name is
     * decoded with the platform charset, an .xml file is parsed by Diadoc and its error message
     * returned, and any other name or no rejection gives null.
     */
    protected String getSignatureRejectionComment(EdmSending edmSending, DocflowProtos.Docflow docflow) throws IOException {
        RecipientSignatureRejectionDocflowProtos.RecipientSignatureRejectionDocflow rejectionDocflow = null;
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
                if (StringUtils.isBlank(fileName))
                    return new String(rejectionBytes);
                if (StringUtils.endsWith(fileName.toLowerCase(), ".xml"))
                    return diadocApi.ParseSignatureRejectionXml(rejectionBytes).getErrorMessage();
            }
        }
        return null;
    }

    /**
     * A part matches when it equals a state or ends with an underscore plus that state. Example:
     * "X_EdmSendingRetry" matches EdmSendingRetry while "XEdmSendingRetry" does not, which is
     * stricter than the plain suffix test in getFullEdmActivityName.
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

    /**
     * Reads inbound documents with the Any.Inbound filter, resuming from the operator's
     * afterIndexKey or, without a key, from lastInboundDate, and creates cards through prototype
     * creator delegates bound to this operator.
     */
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
     * An empty fetch returns at once without touching the stored key; otherwise documents are
     * grouped by message and handed to createDocs.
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

    /**
     * Creates cards message by message, oldest first, and records the index key of the last
     * handled document. The first failure stops the run, so the next run resumes after the last
     * handled document and retries the failed one.
     */
    protected List<Doc> createDocs(DiadocPackageDocCreatorDelegate packageDocDelegate,
                                        DiadocDocCreatorDelegate delegate,
                                        List<List<DocumentProtos.Document>> documentsByMessages,
                                        String afterIndexKeyP) {
        List<Doc> createdDocs = Lists.newArrayList();
        List<String> handledInboundDocumentTypes = getInboundDocumentTypes();
        DocumentProtos.Document lastHandledDocument = null;

        for (List<DocumentProtos.Document> messageDocuments : documentsByMessages) {
            // A message that is not a package yields one card per document, each in its own
            // transaction; documents skipped as unsupported still count as handled and are not
            // fetched again.
            if (!isNeedToCreatePackageDoc(messageDocuments)) {
                boolean docCreationInterrupted = false;
                for (DocumentProtos.Document document : messageDocuments) {
                    try {
                        Doc doc = createDoc(handledInboundDocumentTypes, delegate, document);
                        if (doc != null)
                            createdDocs.add(doc);
                        lastHandledDocument = document;
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        log.error(ExceptionUtils.getStackTrace(e));
                        docCreationInterrupted = true;
                        break;
                    }
                }
                // Breaking out of the message loop skips the group-level update below, so the key
                // stays on the last document that succeeded.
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
                    // A failed package leaves the whole message unhandled, so all of its documents
                    // are fetched again next time.
                    break;
                }
            }
            lastHandledDocument = messageDocuments.get(messageDocuments.size() - 1);
        }
        // The key is set on the operator entity in memory; this method does not save it.
        if (afterIndexKeyP != null && lastHandledDocument != null)
            operatorEdm.setValue(afterIndexKeyP ,lastHandledDocument.getIndexKey());
        return createdDocs;
    }

    /**
     * A message becomes a package when it is fully locked and holds several documents, or one
     * document with thesis.diadoc.singleIncomingMessageDocumentAsPackage set. Example: an unlocked
     * three-document message becomes three separate cards.
     */
    protected boolean isNeedToCreatePackageDoc(List<DocumentProtos.Document> messageDocuments) {
        boolean singleAsPackage = Boolean.valueOf(AppContext.getProperty("thesis.diadoc.singleIncomingMessageDocumentAsPackage"));
        return isFullLockMode(messageDocuments) && (messageDocuments.size() > 1 || singleAsPackage);
    }

    /**
     * The allIncomingMessagesAsLocked property treats every message as locked; otherwise the lock
     * mode of the first document decides, and groupDocumentsByMessage never builds an empty group.
     */
    protected boolean isFullLockMode(List<DocumentProtos.Document> messageDocuments) {
        boolean allIncomingMessagesAsLocked = Boolean.valueOf(AppContext.getProperty("thesis.diadoc.allIncomingMessagesAsLocked"));
        return allIncomingMessagesAsLocked || (LockModeProtos.LockMode.Full.equals(messageDocuments.get(0).getLockMode()));
    }

    /**
     * All document types of the message must be supported, else the whole message is skipped with
     * a warning. The package is created by the provider's creator in its own transaction, and a
     * missing creator also skips the message.
     */
    protected PackageDoc createPackageDoc(List<String> handledInboundDocumentTypes,
                                                  DiadocPackageDocCreatorDelegate packageDocDelegate,
                                                  DiadocDocCreatorDelegate delegate,
                                                  List<DocumentProtos.Document> messageDocuments) throws Exception {
        Set<String> documentTypes = getDocumentTypes(messageDocuments);
        if (!handledInboundDocumentTypes.containsAll(documentTypes)) {
            Set<String> unhandledDocumentTypes = new HashSet<>(documentTypes);
            unhandledDocumentTypes.removeAll(handledInboundDocumentTypes);
            log.warn(String.format("EDM inbound message '%s' with %s documents contains unhandled document types (%s) - skip this message",
                    messageDocuments.get(0).getMessageId(), messageDocuments.size(), StringUtils.join(unhandledDocumentTypes, ", ")));
            return null;
        }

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

    /**
     * Skips unsupported types and types without a creator with a warning and null; otherwise
     * creates the card in a new transaction that is committed only if the creator returns
     * normally.
     */
    protected Doc createDoc(List<String> handledInboundDocumentTypes,
                            DiadocDocCreatorDelegate delegate,
                            DocumentProtos.Document document) throws Exception {
        String documentTypeNamedId = document.getTypeNamedId();
        if (!handledInboundDocumentTypes.contains(documentTypeNamedId)) {
            log.warn(String.format("EDM inbound message '%s' contains unhandled document type (%s)  - skip this document",
                    StringUtils.defaultString(document.getMessageId()), StringUtils.defaultString(documentTypeNamedId)));
            return null;
        }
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
     * Groups documents by message id, keeping their received order inside each group, then sorts
     * the groups by the creation ticks of their first document so older messages are created
     * first.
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

    /**
     * Document type ids accepted for inbound processing; documents of any other type are logged
     * and skipped.
     */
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

    /**
     * Looks up the creator for a document type from the provider bean, passing this API and the
     * operator; null means the type has no creator.
     */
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
        return loadEdmSendingsWithCardState(edmState, edmSendingTypes, cardState, -1);
    }

    protected List<Doc> loadDocWithEdmState(final String cardState,
                                                       final boolean withDocInPackage,
                                                       final int resultLimit) {
        return loadDocWithEdmState(
                Lists.newArrayList(cardState), withDocInPackage, resultLimit);
    }

    /**
     * Loads cards whose state string contains one of the given states followed by a comma, with
     * one LIKE parameter per state, then keeps the cards that really are in one of them. The limit
     * applies before that filter, so fewer cards than the limit can come back.
     */
    protected List<Doc> loadDocWithEdmState(final List<String> cardStates,
                                                       final boolean withDocInPackage,
                                                       final int resultLimit) {
        if (CollectionUtils.isEmpty(cardStates))
            throw new IllegalArgumentException("cardStates parameter size must be greater than 0");

        final String[] cardStatesAr = cardStates.toArray(new String[0]);

        List<Doc> docsResult = GetTx.call(new Transaction.Callable<List<Doc>>() {
            @Override
            public List<Doc> call(EntityManager em) {
                StringBuilder queryStrSb = new StringBuilder();
                queryStrSb.append("select d from df$Doc d where (");
                for (int cnt=0; cnt<cardStates.size(); cnt++) {
                    queryStrSb.append("d.state like :cardState").append(cnt);
                    if (cnt<cardStates.size()-1)
                        queryStrSb.append(" or ");
                }
                queryStrSb.append(")");
                // Without withDocInPackage, documents that belong to a package are excluded from
                // the query.
                if (!withDocInPackage)
                    queryStrSb.append(" and d.packageDoc is null");
                TypedQuery<Doc> q =
                        em().createQuery(queryStrSb.toString(), Doc.class)
                                .setViewName("local-with-doc-kind");
                int cnt = 0;
                // Example: the pattern %EdmSendingRetry,% also matches the state part
                // "A_FooEdmSendingRetry,", which the filter below drops because that part does not
                // end with _EdmSendingRetry.
                for (String cardState : cardStates)
                    q.setParameter("cardState" + cnt++, "%" + cardState + ",%");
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

    /**
     * Same state matching as loadDocWithEdmState, additionally restricted to the given EdmState,
     * the given sending types and the operator box.
     */
    protected List<EdmSending> loadEdmSendingsWithCardState(final EdmState edmState,
                                                            final List<? extends EdmSendingType> edmSendingTypes,
                                                            final List<String> cardStates,
                                                            final int resultLimit) {

        if (CollectionUtils.isEmpty(cardStates))
            throw new IllegalArgumentException("cardStates parameter size must be greater than 0");

        final String[] cardStatesAr = cardStates.toArray(new String[0]);

        // Enum types are turned into their stored integer ids for the IN parameter of the query.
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

    /**
     * Search EDM sending records with the given EdmState and belonging to
     * the given EdmSendingTypes
     *
     * @param edmState EDM state
     * @param edmSendingTypes EdmSendingTypes
     * @return list of EDM sendings
     */
    protected List<EdmSending> loadEdmSendings(EdmState edmState, List<? extends EdmSendingType> edmSendingTypes) {
        // Loads every matching sending with its card in one query, without a limit.
        List<Integer> edmSendingTypeIds = new ArrayList<>(edmSendingTypes.size());
        for (EdmSendingType edmSendingType : edmSendingTypes) {
            edmSendingTypeIds.add(edmSendingType.getId());
        }
        return GetTx.call(new Transaction.Callable<List<EdmSending>>() {
            @Override
            public List<EdmSending> call(EntityManager entityManager) {
                List<EdmSending> result = em().createQuery(
                        "select d from ts$EdmSending d " +
                                "   where d.edmState = :edmState " +
                                "   and d.edmSendingType in :sendingTypes " +
                                "   and d.boxId = :boxId",
                        EdmSending.class)
                        .setParameter("edmState", edmState.getId())
                        .setParameter("sendingTypes", edmSendingTypeIds)
                        .setParameter("boxId", operatorEdm.getBoxId())
                        .setViewName("with-card")
                        .getResultList();
                log.info(String.format("%s EDM sendings in state '%s' loaded for selected EDM sending types",
                        result.size(), edmState.toString()));
                return result;
            }
        });
    }

    /**
     * Search EDM sending records (parent records in case of child sendings exist)
     * with the given EdmState. Inbound EDM sendings records will be selected only if
     * the 'ts$EdmDocumentEvent' record has an event type from the edmDocumentEventTypes parameter
     * and event date is greater than the value of the 'lastDocEventDate' field of the sending.
     *
     * @param edmState edmState
     * @param edmDocumentEventTypes edmDocumentEventTypes to select sendings
     * @return list of outbound or parent sendings with new InboundEdmDocumentEvents
     */
    protected List<EdmSending> loadEdmSendingsWithNewEdmEvents(EdmState edmState,
                                                                      List<EdmDocumentEventType> edmDocumentEventTypes) {
        return loadEdmSendingsWithNewEdmEvents(edmState, edmDocumentEventTypes, "with-card");
    }

    /**
     * Native SQL selects sending rows in the given state whose own id, or whose children's parent
     * id, has a relevant event newer than that row's last event date. Event type ids are joined
     * into the SQL text, and the state and box id are bound as positional parameters.
     */
    protected List<EdmSending> loadEdmSendingsWithNewEdmEvents(EdmState edmState,
                                                               List<EdmDocumentEventType> edmDocumentEventTypes,
                                                               String viewName) {
        if (edmDocumentEventTypes == null || edmDocumentEventTypes.size() == 0) {
            throw new IllegalArgumentException("EdmDocumentEventTypes parameter size must be greater than 0");
        }
        String edmDocumentEventTypesIdsStr = ThesisDbmsHelper.joinEnumIdsToString(edmDocumentEventTypes);
        return GetTx.call(new Transaction.Callable<List<EdmSending>>() {
            @Override
            public List<EdmSending> call(EntityManager entityManager) {
                // COALESCE(parent, id) maps a row with new events to its parent when it has one,
                // so the outer query can return a parent while the inner one inspects its
                // children; a null last_doc_event_date accepts every event.
                String sqlWhereStr =
                        "d.edm_state = ?1 " +
                                "   and d.edm_sending_type in (10, 20) " +
                                "   and d.box_id = ?2 " +
                                "   and d.delete_ts is NULL " +
                                "   and d.id IN ( " +
                                "       select COALESCE(s.parent_edm_sending_id, s.id) from TS_EDM_SENDING s " +
                                "       where s.edm_state = ?1 " +
                                "       and s.edm_sending_type in (10, 30) " +
                                "       and s.box_id = ?2 " +
                                "       and s.delete_ts is NULL " +
                                "       and EXISTS( " +
                                "          select * from TS_EDM_DOCUMENT_EVENT e " +
                                "          where e.edm_message_id = s.edm_message_id " +
                                "          and e.edm_entity_id = s.edm_entity_id " +
                                "          and e.box_id = ?2 " +
                                "          and (s.last_doc_event_date is NULL or e.event_date > s.last_doc_event_date) " +
                                "          and e.edm_document_event_type in (" + edmDocumentEventTypesIdsStr + ") " +
                                "      ) " +
                                "   ) ";

                DbTypeConverter dbTypeConverter = persistence.getDbTypeConverter();
                List<EdmSending> result;
                // With the _local view rows are mapped straight from the native query; any other
                // view loads ids first and then reads the entities in batches through JPQL so that
                // the view can be applied.
                if ("_local".equals(viewName)) {
                    result = em().createNativeQuery("select d.* " +
                                    "from TS_EDM_SENDING d where " + sqlWhereStr,
                            EdmSending.class)
                            .setParameter(1, dbTypeConverter.getSqlObject(edmState.getId()))
                            .setParameter(2, dbTypeConverter.getSqlObject(operatorEdm.getBoxId()))
                            .getResultList();
                } else {
                    List idsResult = em().createNativeQuery("select d.id " +
                            "from TS_EDM_SENDING d where " + sqlWhereStr)
                            .setParameter(1, dbTypeConverter.getSqlObject(edmState.getId()))
                            .setParameter(2, dbTypeConverter.getSqlObject(operatorEdm.getBoxId()))
                            .getResultList();
                    if (CollectionUtils.isNotEmpty(idsResult)) {
                        List<UUID> ids = ThesisDbmsHelper.convertNativeResultListToUUID(idsResult);
                        result = ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(entityManager,
                                em ->
                                        em.createQuery("select d from ts$EdmSending d where d.id in :ids ", EdmSending.class)
                                                .setViewName(viewName),
                                "ids", ids);
                    } else {
                        result = Collections.emptyList();
                    }
                }
                log.info(String.format("%s EDM sendings in state '%s' with new EDM events loaded",
                        result.size(), edmState.toString()));
                return result;
            }
        });
    }

    @Override
    public List<EdmSending> loadChildEdmSendings(EdmSending parentEdmSending) {
        return loadChildEdmSendings(parentEdmSending, "with-card");
    }

    /**
     * Loads all sendings whose parent is the given sending, with the requested view, in a
     * transaction run by GetTx.
     */
    @Override
    public List<EdmSending> loadChildEdmSendings(EdmSending parentEdmSending, String viewName) {
        return GetTx.call(new Transaction.Callable<List<EdmSending>>() {
            @Override
            public List<EdmSending> call(EntityManager entityManager) {
                List<EdmSending> result = em().createQuery(
                        "select d from ts$EdmSending d " +
                                "   where d.parentEdmSending.id = :parentEdmSendingId ",
                        EdmSending.class)
                        .setParameter("parentEdmSendingId", parentEdmSending.getId())
                        .setViewName(viewName)
                        .getResultList();
                log.info(String.format("%s EDM sendings with parent sending '%s' loaded",
                        result.size(), parentEdmSending.getId()));
                return result;
            }
        });
    }

    /**
     * Helper method to sending workflow signals
     * It will try to run the signal through the active execution in the current workflow state of the card
     *
     * @param edmSending  EDM sending
     * @param transition  transition name
     */
    protected void signalExecution(EdmSending edmSending, String transition) {
        signalExecution(edmSending,
                WfUtils.trimState(edmSending.getCard()),
                transition, null);
    }

    /**
     * The comment key is added only when a comment is given, so the process sees it absent rather
     * than null.
     */
    protected void signalExecution(EdmSending edmSending, String activity, String transition, String comment) {
        Map<String, Object> params = Maps.newHashMap();
        if (comment != null)
            params.put("comment", comment);

        signalExecution(edmSending.getCard(), activity, transition, params);
    }

    /**
     * Signals the active execution of the card's process in the given activity
     */
    protected void signalExecution(TsCard card, String activityName, String transition, Map<String, Object> params) {
        // The card is reloaded to get its current jBPM process id and state. A card without a root
        // execution throws, while a missing active execution in the activity fails inside the try
        // below and is only logged.
        TsCard reloadedCard = em().reload(card);
        if (reloadedCard == null)
            throw new RuntimeException("Unable to load card for process signal");

        ExecutionService executionService = wfEngine.getProcessEngine().getExecutionService();
        @SuppressWarnings({"ConstantConditions"})
        Execution rootExecution = executionService.findExecutionById(reloadedCard.getJbpmProcessId());

        //this is execution of state
        Execution stateExecution = rootExecution.findActiveExecutionIn(activityName);

        // Signal errors, including the lack of an active execution in that activity, are logged
        // and skipped, so callers cannot tell from this call whether the transition happened.
        try {
            wfEngine.signalExecution(stateExecution.getId(), transition, reloadedCard, params);
        } catch (Exception e) {
            //if card can not be run by transition we will write the log and will skip
            log.error(String.format("Error during signal execution: card[%s] in state[%s], transition[%s]",
                    reloadedCard.getInstanceName(), reloadedCard.getState(), transition));
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Send response signature for EDM sending; on failure the sending is cancelled if the document was revoked
     *
     * @param edmSending edm sending
     */
    @Override
    public void sendResponseSignature(EdmSending edmSending) {
        // Posts the response signature as a patch to the received message: buyer title and
        // signature rejection attachments go as formalized content, anything else as a plain
        // signature or text rejection.
        TsCard doc = edmSending.getCard();
        try {
            MessagePatchToPost.Builder builder = MessagePatchToPost.newBuilder()
                    .setMessageId(edmSending.getEdmMessageId())
                    .setBoxId(operatorEdm.getBoxId());

            EdmSignatureDetails edmSignatureDetails = loadEdmSignatureDetails(doc);

            // The attachment type decides the path; a card on the formalized path is cast to
            // AccountDoc to read its document kind.
            if (edmSignatureDetails.getAttachment() != null &&
                    Lists.newArrayList("AttachmentType.buyerTitle", "AttachmentType.signatureRejection")
                            .contains(edmSignatureDetails.getAttachment().getAttachType().getCode())) {
                setFormalizedDocumentDataToPatch((AccountDoc) doc, edmSending, edmSignatureDetails, builder);
            } else {
                setNonFormalizedDocumentDataToPatch(edmSending, edmSignatureDetails, builder);
            }
            diadocApi.PostMessagePatch(builder.build());
            log.info("Response signature sent for doc: " + getIdWithInstanceName(doc));
        } catch (Exception e) {
            log.error(String.format("Response signature sending failed for doc: %s. Message: %s",
                    getIdWithInstanceName(doc), e.getMessage()));
            log.error(ExceptionUtils.getStackTrace(e));

            // Before rethrowing, the sending is marked cancelled when the document is missing or
            // revoked.
            onResponseSignatureSendingError(edmSending);

            throw new LegalDocException(e);
        }
    }

    /**
     * Posts one patch with the responses of all package members whose sending requires one.
     * Formalized content goes through the shelf here, and a failure is rethrown without the
     * revocation check done for single documents.
     */
    @Override
    public void sendPackageResponseSignature(EdmSending edmSending) {
        TsCard doc = edmSending.getCard();
        try {
            MessagePatchToPost.Builder builder = MessagePatchToPost.newBuilder()
                    .setMessageId(edmSending.getEdmMessageId())
                    .setBoxId(operatorEdm.getBoxId());

            // get original docs
            List<Doc> docs = packageDocService.getDocumentsByPackageDoc(doc.getId(), "_minimal");

            List<EdmSignatureDetails> edmSignatureDetailsList = loadEdmSignatureDetailsList(docs);

            List<EdmSending> childEdmSendings = loadChildEdmSendings(edmSending);
            // move child edmSendings into map
            Map<UUID, EdmSending> childEdmSendingMap = new HashMap<>(childEdmSendings.size());
            // Child sendings are keyed by card id so each member's signature details can find the
            // matching sending.
            for (EdmSending childEdmSending : childEdmSendings) {
                childEdmSendingMap.put(childEdmSending.getCard().getId(), childEdmSending);
            }

            for (EdmSignatureDetails edmSignatureDetails : edmSignatureDetailsList) {
                EdmSending docEdmSending = childEdmSendingMap.get(edmSignatureDetails.getCard().getId());
                if (docEdmSending.getResponseSignatureRequired()) {
                    if (edmSignatureDetails.getAttachment() != null &&
                            Lists.newArrayList("AttachmentType.buyerTitle", "AttachmentType.signatureRejection")
                                    .contains(edmSignatureDetails.getAttachment().getAttachType().getCode())) {
                        setFormalizedDocumentDataToPatch((AccountDoc) edmSignatureDetails.getCard(), docEdmSending, edmSignatureDetails, builder, true);
                    } else {
                        setNonFormalizedDocumentDataToPatch(docEdmSending, edmSignatureDetails, builder);
                    }
                }
            }

            diadocApi.PostMessagePatch(builder.build());
            log.info("Response signature sent for package: " + getIdWithInstanceName(doc));
        } catch (Exception e) {
            log.error(String.format("Response signature sending failed for package: %s. Message: %s",
                    getIdWithInstanceName(doc), e.getMessage()));
            log.error(ExceptionUtils.getStackTrace(e));

            throw new LegalDocException(e);
        }
    }

    /**
     * Marks the sending CANCELED when the document cannot be loaded or has any revocation status
     * other than none. The change is made on the entity only, and lookup errors are swallowed so
     * the original failure is the one rethrown.
     */
    protected void onResponseSignatureSendingError(EdmSending edmSending) {
        try {
            Document document = loadDocument(edmSending);
            if (document == null || !RevocationStatus.RevocationStatusNone.equals(document.getRevocationStatus())) {
                edmSending.setEdmState(EdmState.CANCELED);
                log.info("Edm sending cancelled. Document is revoked.");
            }
        }
        catch (Exception e) {
            //nothing to do
        }
    }

    /**
     * For a refused sending the stored comment is sent as UTF-8 content of a signed rejection;
     * otherwise a signature of the received document is added.
     */
    protected void setNonFormalizedDocumentDataToPatch(EdmSending edmSending, EdmSignatureDetails edmSignatureDetails, MessagePatchToPost.Builder builder)
            throws IOException {
        //simple signature or refused
        if (edmSending.getEdmState() == EdmState.INBOUND_REFUSED) {
            SignedContent.Builder rejectionSignedBuilder = SignedContent.newBuilder()
                    .setContent(ByteString.copyFromUtf8(edmSignatureDetails.getSignatureComment()));
            setSignature(rejectionSignedBuilder,
                    ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())));

            builder.addRequestedSignatureRejections(
                    RequestedSignatureRejection.newBuilder()
                            .setSignedContent(rejectionSignedBuilder)
                            .setParentEntityId(edmSending.getEdmEntityId()));
        } else {
            DocumentSignature.Builder signedBuilder = DocumentSignature.newBuilder()
                    .setParentEntityId(edmSending.getEdmEntityId());
            setSignature(signedBuilder, ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())));
            builder.addSignatures(signedBuilder);
        }
    }

    protected void setFormalizedDocumentDataToPatch(AccountDoc accountDoc, EdmSending edmSending, EdmSignatureDetails edmSignatureDetails,
                                                 MessagePatchToPost.Builder builder) throws Exception {
        setFormalizedDocumentDataToPatch(accountDoc, edmSending, edmSignatureDetails, builder, false);
    }

    /**
     * Builds signed content from the buyer title or rejection file, inline or uploaded to the
     * shelf when shelf is true, and adds it to the patch list matching the attachment type and
     * document kind. A buyer title for any other kind adds nothing.
     */
    protected void setFormalizedDocumentDataToPatch(AccountDoc accountDoc, EdmSending edmSending, EdmSignatureDetails edmSignatureDetails,
                                                 MessagePatchToPost.Builder builder, boolean shelf) throws Exception {
        // attachment with the formalized document file
        CardAttachment attachment = edmSignatureDetails.getAttachment();
        UUID docKindId = accountDoc.getDocKind().getId();

        SignedContent.Builder signedContentBuilder = SignedContent.newBuilder();
        if (shelf) {
            String contentShelf = diadocApi.UploadFileToShelf(fileStorageAPI.loadFile(attachment.getFile()));
            log.info(String.format("content for %s uploaded to shelf: '%s'",
                    getIdWithInstanceName(accountDoc), contentShelf));

            signedContentBuilder.setNameOnShelf(contentShelf)
                    .setSignature(ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())));
        } else {
            // As in setFormalizedDocumentDataToSendDraft, the signature is set directly, without
            // the test-signature switch.
            signedContentBuilder.setSignature(ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())))
                    .setContent(ByteString.copyFrom(fileStorageAPI.loadFile(attachment.getFile())));
        }

        SignedContent signedContent = signedContentBuilder.build();

        if (attachment.getAttachType().getCode().equals("AttachmentType.buyerTitle")) {
            RecipientTitleAttachment recipientTitleAttachment = RecipientTitleAttachment.newBuilder()
                    .setSignedContent(signedContent)
                    .setParentEntityId(edmSending.getEdmEntityId())
                    .setNeedReceipt(false)
                    .build();

            if (LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID.equals(docKindId)) {
                builder.addXmlAcceptanceCertificateBuyerTitles(recipientTitleAttachment);
            } else if (LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID.equals(docKindId)) {
                builder.addXmlTorg12BuyerTitles(recipientTitleAttachment);
            } else if (LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID.equals(docKindId) ||
                    LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID.equals(docKindId) ||
                    LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID.equals(docKindId) ||
                    LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID.equals(docKindId)) {
                builder.addRecipientTitles(recipientTitleAttachment);
            }
        } else if (attachment.getAttachType().getCode().equals("AttachmentType.signatureRejection")) {
            XmlSignatureRejectionAttachment xmlSignatureRejectionAttachment = XmlSignatureRejectionAttachment.newBuilder()
                    .setSignedContent(signedContent)
                    .setParentEntityId(edmSending.getEdmEntityId())
                    .build();

            builder.addXmlSignatureRejections(xmlSignatureRejectionAttachment);
        }
    }

    /**
     * Example: a property value of "50" gives 50, while "abc", "0" or no property gives the
     * default of 200.
     */
    protected Integer getInboundDocProcessingLimit() {
        int inboundDocProcessingLimit = NumberUtils.toInt(AppContext.getProperty("thesis.diadoc.edmInboundDocProcessingLimit"), INBOUND_DOC_PROCESSING_DEFAULT_LIMIT);
        if (inboundDocProcessingLimit < 1) {
            inboundDocProcessingLimit = INBOUND_DOC_PROCESSING_DEFAULT_LIMIT;
        }
        return inboundDocProcessingLimit;
    }

    /**
     * Same rule as the inbound limit, with a default of 400.
     */
    protected Integer getDocflowEventsProcessingLimit() {
        int docflowEventsProcessingLimit = NumberUtils.toInt(AppContext.getProperty("thesis.diadoc.edmDocflowEventsProcessingLimit"), DOCFLOW_EVENTS_PROCESSING_DEFAULT_LIMIT);
        if (docflowEventsProcessingLimit < 1) {
            docflowEventsProcessingLimit = DOCFLOW_EVENTS_PROCESSING_DEFAULT_LIMIT;
        }
        return docflowEventsProcessingLimit;
    }

    /**
     * Fetches documents for the filter and wraps any error, including a timeout, in
     * LegalDocException.
     */
    protected List<DocumentProtos.Document> getDocuments(String filterCategory, String afterIndexKey, Date lastInboundDate) {
        try {
            DocumentsFilter documentsFilter = getDocumentsFilter(filterCategory, afterIndexKey, lastInboundDate);
            List<DocumentProtos.Document> result = getDocuments(documentsFilter);
            log.info(String.format("Received %s docs in state: '%s'", result.size(), filterCategory));
            return result;
        } catch (Exception e) {
            throw new LegalDocException(e);
        }
    }

    /**
     * Create DocumentsFilter object for the operator box
     */
    protected DocumentsFilter getDocumentsFilter(String filterCategory, String afterIndexKey, Date lastInboundDate) {
        DocumentsFilter documentsFilter = new DocumentsFilter();
        documentsFilter.boxId = operatorEdm.getBoxId();
        // As with docflow events, the start date applies only when no index key is known; a key
        // takes precedence.
        if (afterIndexKey == null)
            documentsFilter.timestampFrom = lastInboundDate;
        documentsFilter.filterCategory = filterCategory;
        documentsFilter.afterIndexKey = afterIndexKey;

        return documentsFilter;
    }

    /**
     * Pages documents up to the processing limit, then adjusts the tail so documents sharing the
     * last creation timestamp are not split between runs. The filter object is reused and changed
     * on every page.
     */
    protected List<DocumentProtos.Document> getDocuments(final DocumentsFilter documentsFilter) throws InterruptedException, ExecutionException, TimeoutException {
        final Integer processingLimit = getInboundDocProcessingLimit();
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
                    remainingLimit = processingLimit - allDocs.size();
                    if (remainingLimit > 0) {
                        // Example: a limit of 200 asks for pages of 100 and 100; a limit of 250
                        // would end with a request for 50.
                        documentsFilter.count = Math.min(remainingLimit, INBOUND_DOC_API_FILTER_LIMIT);
                        documentsFilter.afterIndexKey = afterIndexKeyInner;
                        currentPageDocs = diadocApi.GetDocuments(documentsFilter).getDocumentsList();
                        allDocs.addAll(currentPageDocs);
                        if (!currentPageDocs.isEmpty())
                            afterIndexKeyInner = currentPageDocs.get(currentPageDocs.size() - 1).getIndexKey();
                    }
                } while (CollectionUtils.isNotEmpty(currentPageDocs) && remainingLimit > 0);

                // A batch shorter than the limit means the source ran out, so no tail adjustment
                // is needed.
                if (allDocs.size() < processingLimit) {
                    return allDocs;
                }
                long lastTicks = allDocs.get(allDocs.size() - 1).getCreationTimestampTicks();
                // If the whole batch shares one timestamp, further pages are read and documents
                // with that timestamp appended until another appears, so such a batch can exceed
                // the limit.
                if (allDocs.get(0).getCreationTimestampTicks() == lastTicks) {
                    do {
                        documentsFilter.count = INBOUND_DOC_API_FILTER_LIMIT;
                        documentsFilter.afterIndexKey = afterIndexKeyInner;
                        currentPageDocs = diadocApi.GetDocuments(documentsFilter).getDocumentsList();
                        for (DocumentProtos.Document doc : currentPageDocs) {
                            if (doc.getCreationTimestampTicks() != lastTicks)
                                break;
                            allDocs.add(doc);
                        }
                        if (!currentPageDocs.isEmpty())
                            afterIndexKeyInner = currentPageDocs.get(currentPageDocs.size() - 1).getIndexKey();
                    } while (CollectionUtils.isNotEmpty(currentPageDocs) && currentPageDocs.get(currentPageDocs.size() - 1).getCreationTimestampTicks() == lastTicks);
                } else {
                    // Otherwise trailing documents with the last timestamp are dropped. Example:
                    // documents 195 to 200 share one timestamp, so 194 are returned and the six
                    // follow in the next run.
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

    /**
     * Fetches all counteragents of the operator's organization and creates subscribers for those
     * not yet known.
     */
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
     * Pages through the organization's IsMyCounteragent list until an empty page, all within the
     * async timeout.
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

    /**
     * Uses the first box of each organization; organizations without boxes are skipped, and just
     * the newly created subscribers are returned.
     */
    protected List<SubscriberEdm> processCounteragents(List<CounteragentProtos.Counteragent> counteragents) {
        List<SubscriberEdm> createdSubscribers = Lists.newArrayList();

        for (CounteragentProtos.Counteragent counteragent : counteragents) {
            OrganizationProtos.Organization organization = counteragent.getOrganization();
            List<OrganizationProtos.Box> boxesList = organization.getBoxesList();
            if (CollectionUtils.isEmpty(boxesList)) {
                log.warn("Organization box is not specified - skip diadoc counteragent");
                continue;
            }
            String boxId = getBoxId(boxesList.get(0));

            SubscriberEdm newSubscriber = checkSubscriberEdm(boxId, organization);
            if (newSubscriber != null) {
                createdSubscribers.add(newSubscriber);
            }
        }
        return createdSubscribers;
    }

    /**
     * Converts the box id to the UUID form used when subscribers are looked up and stored.
     */
    protected String getBoxId(OrganizationProtos.Box box) {
        String boxId = box.getBoxId();
        return DiadocTools.getUuidBoxId(boxId);
    }

    /**
     * Runs in a new transaction. Returns null when this operator already has a subscriber for the
     * box; otherwise creates one named after the organization's short name and linked to a found
     * or new contractor.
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

    /**
     * Finds the contractor by INN and KPP, creating it from the organization when none exists.
     */
    protected Contractor getOrCreateContractor(OrganizationProtos.Organization organization) {
        Contractor contractor = diadocContractorWorker.getContractor(organization.getInn(), organization.getKpp());
        if (contractor == null)
            contractor = diadocContractorWorker.createContractor(organization);
        return contractor;
    }

    protected String getIdWithInstanceName(Entity entity) {
        return entity.getId() + "(" + entity.getInstanceName() + ")";
    }

    /**
     * Entity manager of the current transaction; callers need an active transaction.
     */
    protected EntityManager em() {
        return persistence.getEntityManager();
    }

    /**
     * Requests print form generation for raw document content, then polls within the async
     * timeout, sleeping the RetryAfter seconds Diadoc returns. Example: RetryAfter 3 waits 3000 ms
     * before asking again.
     */
    @Override
    public byte[] createPrintFormByDocumentFileContent(byte[] xml, final DocumentTypeProtos.DocumentType documentType) throws InterruptedException, ExecutionException, TimeoutException, IOException {
        final String printFormId = diadocApi.GeneratePrintFormFromAttachment(null, documentType, xml);
        PrintFormResult printFormResult = getAsyncOperationResult(new Callable<PrintFormResult>() {
            @Override
            public PrintFormResult call() throws Exception {
                PrintFormResult printFormResult = diadocApi.GetGeneratedPrintForm(printFormId);
                while (printFormResult != null && printFormResult.getRetryAfter() != 0) {
                    Thread.sleep(printFormResult.getRetryAfter() * 1000);
                    printFormResult = diadocApi.GetGeneratedPrintForm(printFormId);
                }
                return printFormResult;
            }
        });

        return printFormResult == null ? null : printFormResult.getContent().getBytes();
    }

    /**
     * Runs the callable on a new single-thread executor with daemon threads and waits
     * diadoc.asyncOperationTimeoutSec seconds, 60 by default. A non-numeric value throws
     * NumberFormatException, and errors from the callable come back as ExecutionException.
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
     * Uploads the attachment file to the shelf and wraps it as XML document content with the given
     * custom id. The signature is optional; drafts pass null because they are signed later through
     * the patched content.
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

    /**
     * Uses the latest outgoingFD attachment of the card; without one createDocumentXmlAttachment
     * throws.
     */
    public DiadocMessage_PostApiProtos.XmlDocumentAttachment createDocumentDraftXmlAttachment(TsCard card, UUID customDocumentId) throws Exception {
        CardAttachment cardAttachment = getLastAttachmentVersionWithType(card, "AttachmentType.outgoingFD");
        return createDocumentXmlAttachment(card, cardAttachment, customDocumentId, null);
    }


    /**
     * Posts one locked draft holding every formalized member of the package, then moves the
     * package sending and each member sending to OUTBOUND_FORMALIZED_SENDING_PREPARATION with the
     * draft's message id. Missing member sendings are created as package documents.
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
            if (packageDoc.getLocked())
                msgBuilder.setLockMode(LockModeProtos.LockMode.Full);
            else
                msgBuilder.setLockMode(LockModeProtos.LockMode.Send);

            // The custom document id of each member is its own card id, which is how posted
            // entities are matched back below.
            Map<UUID, UUID> customDocumentIds = new HashMap<>();
            for (Doc doc : docs) {
                if (isFormalizedDocument(doc)) {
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

            for (Doc doc : docs) {
                if (isFormalizedDocument(doc)) {
                    EdmSending edmSending = doc.getEdmSending();
                    if (edmSending == null) {
                        edmSending = metadata.create(EdmSending.class);
                        edmSending.setEdmSendingType(EdmSendingType.PACKAGE_DOCUMENT);
                        edmSending.setLocked(packageDoc.getLocked());
                        edmSending.setCard(doc);
                        // A new member sending takes the response requirement from the document's
                        // lgiSignRequired flag and the lock flag from the package.
                        edmSending.setResponseSignatureRequired(doc.getLgiSignRequired());
                        edmSending.setParentEdmSending(packageEdmSending);
                        em().persist(edmSending);
                    }
                    docEdmSendings.add(edmSending);
                    UUID customDocumentId = customDocumentIds.get(doc.getId());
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

    /**
     * Posts a locked draft for a single formalized card under a random custom id, then records the
     * draft's message and entity ids on the card's sending, creating an unlocked DOCUMENT sending
     * when the card has none.
     */
    public EdmSending createDocumentDraft(TsCard card, SubscriberEdm subscriberEdm) {
        Transaction tx = persistence.getTransaction();
        try {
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
     * Routes formalized content by document kind: universal waybills, acceptance acts, UTD and UCD
     * kinds and invoice kinds each go to their own seller-title list. A card that is not an
     * AccountDoc, or has another kind, throws before anything is posted.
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

    /**
     * Prepares Diadoc drafts for the FormalizedDocuments of the packageDoc to be signed
     *
     * @param packageDoc     packageDoc to prepare
     * @param signer         The sign manager
     * @param subscriberEdm
     * @throws LegalDocException In case of error
     */
    @Override
    public void preparePackageDocWithFormalizedDocumentsToSign(PackageDoc packageDoc, User signer,
                                                               SubscriberEdm subscriberEdm) {
        Transaction tx = persistence.getTransaction();
        try {
            TsUser reloadedSigner = em().find(TsUser.class, signer.getId(), new String[]{"_local"});
            PackageDoc reloadedCard = em().find(PackageDoc.class, packageDoc.getId(),
                    new String[]{ "edmSendingPreparation" });

            EdmSending packageEdmSending;
            // Check sending for validity
            EdmSending sending = reloadedCard == null ? null : reloadedCard.getEdmSending();
            List<EdmSending> docEdmSendings;

            // An existing draft in the preparation state is reused with its member sendings;
            // otherwise the package sending is created when missing and a new draft is posted.
            if (sending != null && EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION.equals(sending.getEdmState())) {
                //get child documents' sendings
                docEdmSendings = this.loadChildEdmSendings(sending);
            } else {
                // Create draft documents for formal documents
                packageEdmSending = reloadedCard.getEdmSending();
                if (packageEdmSending == null) {
                    packageEdmSending = metadata.create(EdmSending.class);
                    packageEdmSending.setEdmSendingType(EdmSendingType.PACKAGE);
                    packageEdmSending.setLocked(reloadedCard.getLocked());
                    packageEdmSending.setCard(reloadedCard);
                    packageEdmSending.setEdmState(EdmState.UNDEFINED);
                    em().persist(packageEdmSending);

                    reloadedCard.setEdmSending(packageEdmSending);
                }

                sending = packageEdmSending;

                // The new draft's member sendings are the ones prepared and patched below.
                docEdmSendings = this.createPackageDocDraft(reloadedCard, subscriberEdm);
            }
            if (sending == null) {
                throw new RuntimeException("Unable to load or create draft document for the packageDoc " +
                        reloadedCard.getId());
            }
            // Prepare the draft documents for the signing
            DiadocMessage_PostApiProtos.PrepareDocumentsToSignResponse preparedDocs =
                    executePreparePackageDocumentsToSignRequest(reloadedSigner, sending, docEdmSendings);
            if (preparedDocs == null) {
                throw new RuntimeException("Unable to prepare the package documents for the signing");
            }

            // All members went into one PrepareDocumentsToSign request; each member's patched
            // content now becomes a new attachment version with signature details.
            for (EdmSending docEdmSending : docEdmSendings) {
                // Create new versions and attach signatrue details to it
                processPrepareDocumentsToSignRequestResponse(preparedDocs, docEdmSending,
                        docEdmSending.getCard(), reloadedSigner);
            }

            tx.commit();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new LegalDocException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * Prepares Diadoc draft for the outgoing FormalizedDocument to be signed
     *
     * @param card         card to sign
     * @param signer       The sign manager
     * @param subscriberEdm
     * @throws LegalDocException In case of error
     */
    @Override
    public void prepareFormalizedDocumentToSign(Card card, User signer, SubscriberEdm subscriberEdm) {
        Transaction tx = persistence.getTransaction();
        try {
            TsUser reloadedSigner = em().find(TsUser.class, signer.getId(), new String[]{"_local"});
            TsCard reloadedCard = em().find(TsCard.class, card.getId(), new String[]{"edmSendingPreparation"});
            EdmSending sending = reloadedCard == null ? null : reloadedCard.getEdmSending();
            // A sending that is missing or no longer in the preparation state gets a new draft; an
            // existing draft in that state is reused.
            if (sending == null ||
                    !EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION.equals(sending.getEdmState())) {
                sending = createDocumentDraft(reloadedCard, subscriberEdm);
            }
            if (sending == null) {
                throw new RuntimeException("Unable to load or create draft document for the card " +
                        reloadedCard.getId());
            }
            // Prepare the draft document for the signing
            DiadocMessage_PostApiProtos.PrepareDocumentsToSignResponse preparedDocs =
                    executePrepareDocumentsToSignRequest(reloadedSigner, sending);
            if (preparedDocs == null) {
                throw new RuntimeException("Unable to prepare the document for the signing");
            }
            // Create new versions and attach signatrue details to it
            processPrepareDocumentsToSignRequestResponse(preparedDocs, sending, reloadedCard, reloadedSigner);

            tx.commit();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new LegalDocException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * Processes the response from the PrepareDocumentsToSign request and does the following
     * - Adds a new version for the formalized document attachment of the card
     * - Attaches EdmSignatureDetails to the Card. The details contains the PatchedContentId to be returned to Diadoc
     * at signing
     *
     * @param preparedDocs the response from the PrepareDocumentsToSign method
     * @param edmSending   The draft EdmSending
     * @param card         Card to be signed
     * @param signer
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     * @throws IOException
     * @throws FileStorageException
     */
    protected void processPrepareDocumentsToSignRequestResponse(DiadocMessage_PostApiProtos.PrepareDocumentsToSignResponse preparedDocs,
                                                                EdmSending edmSending, TsCard card, TsUser signer)
            throws InterruptedException, ExecutionException, TimeoutException, IOException, FileStorageException {
        // Get patched content of the Outgoing FormalizedDocument to be created and attached to the card
        DiadocMessage_PostApiProtos.DocumentPatchedContent fdAttachmentPatchedContent = null;
        // The patched content for this card is the one whose entity id matches the sending; none
        // leaves the card unchanged.
        for (DiadocMessage_PostApiProtos.DocumentPatchedContent docPatchedContent : preparedDocs.getDocumentPatchedContentsList()) {
            if (docPatchedContent.getDocumentId().getEntityId().equals(edmSending.getEdmEntityId())) {
                fdAttachmentPatchedContent = docPatchedContent;
            }
        }
        // Add Outgoing FormalizedDocument as a new version to the corresponding attachment
        if (fdAttachmentPatchedContent != null) {
            // The patched content becomes a new version of the formalized attachment with a
            // regenerated print form, and the signature details record the patched content id that
            // sending the draft needs later.
            CardAttachment newFdAttachment = addNewVersionForFormalizedDocAttachments(card,
                    fdAttachmentPatchedContent.getContent().toByteArray());
            // Create or update the EdmSignatureDetails details
            legalDocIntegrationApi.createOrUpdateEdmSignatureDetails(card, newFdAttachment, signer,
                    fdAttachmentPatchedContent.getPatchedContentId(), null);
        }
    }

    /**
     * Checks if the card has already a new document version with signature details
     *
     * @param card         card to check
     * @param signer       The sign manager
     * @param edmSending Optional EdmSending
     * @return true if a new document version for the signer has already prepared
     */
    protected boolean isDocumentAlreadyPreparedForTheSigner(Card card, User signer, EdmSending edmSending) {

        if (edmSending != null &&
                !EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION.equals(edmSending.getEdmState()))
            return false;

        EdmSignatureDetails edmSignatureDetails = loadEdmSignatureDetails(card);
        // Checks if the signed card content attachment is up-to-date and assigned to the signer
        if (edmSignatureDetails != null && StringUtils.isNotBlank(edmSignatureDetails.getPatchedContentId())
                && signer.equals(edmSignatureDetails.getSigner())) {
            CardAttachment attachment = getLastAttachmentVersionWithType(card,
                    "AttachmentType.outgoingFD");
            return attachment != null && attachment.equals(edmSignatureDetails.getAttachment());
        }
        return false;
    }

    /**
     * Sends a PrepareDocumentsToSign to Diadoc with the draft document which is used to create a new version
     * of the outgoing FormalizedDocument and specify signer details for it
     *
     * @param signerUser   The signer user
     * @param sending The Draft document to be signed
     * @return Patched contents of the newly created documents to be attached to the corresponding cards.
     * @throws IOException
     */
    protected DiadocMessage_PostApiProtos.PrepareDocumentsToSignResponse executePrepareDocumentsToSignRequest(
            TsUser signerUser,
            EdmSending sending)
            throws IOException {
        String certificateThumbprint = getCertificateThumbprint(signerUser);
        // A missing thumbprint is accepted only with test signer data, which then replaces the
        // real signer details.
        if (certificateThumbprint == null && !useTestSignerData()) {
            throw new LegalDocException("User has no certificate to sign formalized documents");
        }

        DiadocMessage_PostApiProtos.DraftDocumentToPatch draftDocumentToPatch = buildDraftDocumentToPatch(signerUser,
                sending, certificateThumbprint);

        DiadocMessage_PostApiProtos.PrepareDocumentsToSignRequest request = DiadocMessage_PostApiProtos.PrepareDocumentsToSignRequest.newBuilder().
                setBoxId(sending.getBoxId()).addDraftDocuments(draftDocumentToPatch).build();

        return diadocApi.PrepareDocumentsToSign(request);
    }

    /**
     * Sends a PrepareDocumentsToSign to Diadoc with a list of draft documents which is used to create new versions
     * of the outgoing FormalizedDocuments and specify signer details per each version
     *
     * @param signerUser   The signer user
     * @param packageSending The Draft document to be signed
     * @return Patched contents of the newly created documents to be attached to the corresponding cards.
     * @throws IOException
     */
    protected DiadocMessage_PostApiProtos.PrepareDocumentsToSignResponse executePreparePackageDocumentsToSignRequest(
            TsUser signerUser,
            EdmSending packageSending, List<EdmSending> docSendings)
            throws IOException {
        String certificateThumbprint = getCertificateThumbprint(signerUser);
        if (certificateThumbprint == null && !useTestSignerData()) {
            throw new LegalDocException("User has no certificate to sign formalized documents");
        }

        DiadocMessage_PostApiProtos.PrepareDocumentsToSignRequest.Builder prepareDocumentsToSignRequestBuilder =
                DiadocMessage_PostApiProtos.PrepareDocumentsToSignRequest.newBuilder();
        prepareDocumentsToSignRequestBuilder.setBoxId(packageSending.getBoxId());

        // Non-formalized members are left out of the request; the box comes from the package
        // sending.
        for (EdmSending docEdmSending : docSendings) {
            if(isFormalizedDocument(docEdmSending.getCard())) {
                DiadocMessage_PostApiProtos.DraftDocumentToPatch draftDocumentToPatch =
                        buildDraftDocumentToPatch(signerUser, docEdmSending, certificateThumbprint);

                prepareDocumentsToSignRequestBuilder.addDraftDocuments(draftDocumentToPatch);
            }
        }

        DiadocMessage_PostApiProtos.PrepareDocumentsToSignRequest request = prepareDocumentsToSignRequestBuilder.build();

        return diadocApi.PrepareDocumentsToSign(request);
    }

    protected DiadocMessage_PostApiProtos.DraftDocumentToPatch buildDraftDocumentToPatch(TsUser signerUser,
                                                                                         EdmSending edmSending,
                                                                                         String certificateThumbprint) throws
            IOException {
        // The draft document is addressed by the entity and message ids stored on its sending.
        DocumentIdProtos.DocumentId documentId = DocumentIdProtos.DocumentId.newBuilder().setEntityId(edmSending.getEdmEntityId())
                .setMessageId(edmSending.getEdmMessageId()).build();
        DiadocMessage_PostApiProtos.DraftDocumentToPatch.Builder draftToPatchBuilder = DiadocMessage_PostApiProtos.DraftDocumentToPatch.newBuilder();
        draftToPatchBuilder.setDocumentId(documentId).addExtendedSigner(getOutgoingDocumentExtendedSigner(signerUser,
                edmSending, certificateThumbprint));

        return draftToPatchBuilder.build();
    }

    /**
     * Test mode returns fixed test details; otherwise the document version decides between full
     * signer details and a certificate thumbprint alone.
     */
    protected ExtendedSignerProtos.ExtendedSigner getOutgoingDocumentExtendedSigner(TsUser signerUser, EdmSending sending, String certificateThumbprint) throws IOException {
        if (useTestSignerData()) {
            return createTestSignerDetails(ExtendedSignerProtos.SignerStatus.InformationCreatorEmployee);
        } else {
            DocumentProtos.Document document = loadDocument(sending);
            String version = document.getVersion();
            ExtendedSignerProtos.ExtendedSigner.Builder extendedSignerBuilder = ExtendedSignerProtos.ExtendedSigner.newBuilder();
            // For versions with these two prefixes the UtdSeller signer details are loaded and
            // three combined powers replaced: MadeAndResponsibleForOperationAndSignedInvoice by
            // PersonMadeOperation, MadeOperationAndSignedInvoice by MadeAndSignOperation,
            // ResponsibleForOperationAndSignerForInvoice by PersonDocumentedOperation; other
            // powers stay as they are.
            if (version.startsWith("rezru") || version.startsWith("tovtorg")) {
                ExtendedSignerProtos.ExtendedSignerDetails signerDetails = loadExtendedSignerDetails(signerUser, ExtendedSignerProtos.DocumentTitleType.UtdSeller);
                ExtendedSignerProtos.ExtendedSignerDetails.Builder newDetailsBuilder = ExtendedSignerProtos.ExtendedSignerDetails.newBuilder(signerDetails);
                if (signerDetails.getSignerPowers().equals(ExtendedSignerProtos.SignerPowers.MadeAndResponsibleForOperationAndSignedInvoice)) {
                    newDetailsBuilder.setSignerPowers(ExtendedSignerProtos.SignerPowers.PersonMadeOperation);
                } else if (signerDetails.getSignerPowers().equals(ExtendedSignerProtos.SignerPowers.MadeOperationAndSignedInvoice)) {
                    newDetailsBuilder.setSignerPowers(ExtendedSignerProtos.SignerPowers.MadeAndSignOperation);
                } else if (signerDetails.getSignerPowers().equals(ExtendedSignerProtos.SignerPowers.ResponsibleForOperationAndSignerForInvoice)) {
                    newDetailsBuilder.setSignerPowers(ExtendedSignerProtos.SignerPowers.PersonDocumentedOperation);
                }
                extendedSignerBuilder.setSignerDetails(newDetailsBuilder.build());
            } else {
                extendedSignerBuilder.setSignerCertificateThumbprint(certificateThumbprint);
            }

            return extendedSignerBuilder.build();
        }
    }

    /**
     * Reads the document from the operator box by the sending's message and entity ids.
     */
    protected DocumentProtos.Document loadDocument(EdmSending sending) throws IOException {
        return diadocApi.GetDocument(operatorEdm.getBoxId(), sending.getEdmMessageId(), sending.getEdmEntityId());
    }

    public OrganizationProtos.Organization getCurrentBoxOrganization() throws IOException {
        if (currentDiadocOrganization == null) {
            OrganizationProtos.Box box = diadocApi.GetBox(operatorEdm.getBoxId());
            return box.getOrganization();
        } else {
            return currentDiadocOrganization;
        }
    }

    /**
     * Generates buyer title file for specified card and sending, fill in it acceptance data and creates attachment record
     *
     * @param card           Card
     * @param acceptanceData Acceptance data
     * @param signerUser     Signer
     * @return Buyer Title attachment
     */
    @Override
    public CardAttachment generateBuyerTitle(TsCard card, AcceptanceData acceptanceData, TsUser signerUser) {
        Transaction tx = persistence.getTransaction();
        try {
            // Card and signer are reloaded in this transaction; a missing card, signer or sending
            // returns null, and any error is logged and also returns null.
            card = em().reload(card);
            signerUser = em().reload(signerUser);
            if (card == null || signerUser == null)
                return null;
            EdmSending edmSending = card.getEdmSending();
            if (edmSending == null)
                return null;
            GeneratedFile generatedFile = generateBuyerTitleFile(card, edmSending, acceptanceData, signerUser);

            CardAttachment buyerTitleAttachment = createBuyerTitleAttachment(card, generatedFile.getFileName(),
                    generatedFile.getContent());

            tx.commit();
            return buyerTitleAttachment;
        } catch (Exception e) {
            log.error("Error during buyer title generation");
            log.error(ExceptionUtils.getStackTrace(e));
            return null;
        } finally {
            tx.end();
        }
    }

    /**
     * Generates buyer title file for specified card and sending, fill in it acceptance data and creates attachment record or update exizting
     *
     * @param card           Card
     * @param acceptanceData Acceptance data
     * @param signerUser     Signer
     * @return Buyer Title attachment
     */
    @Override
    public CardAttachment generateAndUpdateBuyerTitle(TsCard card, AcceptanceData acceptanceData, TsUser signerUser) {
        Transaction tx = persistence.getTransaction();
        try {
            card = em().reload(card);
            signerUser = em().reload(signerUser);
            if (card == null || signerUser == null)
                return null;
            EdmSending edmSending = card.getEdmSending();
            if (edmSending == null)
                return null;
            GeneratedFile generatedFile = generateBuyerTitleFile(card, edmSending, acceptanceData, signerUser);

            // The attachment is created or updated through createOrUpdateGeneratedAttachment,
            // while generateBuyerTitle above always adds a new attachment.
            CardAttachment buyerTitleAttachment = createOrUpdateBuyerTitleAttachment(card, generatedFile.getFileName(),
                    generatedFile.getContent());

            tx.commit();
            return buyerTitleAttachment;
        } catch (Exception e) {
            String message = "Error during buyer title generation: " + e.getMessage();
            log.error(message, e);
            return null;
        } finally {
            tx.end();
        }
    }

    /**
     * Create Buyer Title attachment.
     *
     * @param card            Card
     * @param name            Buyer Title name
     * @param content         Buyer Title in byte array
     * @return CardAttachment Buyer Title attachment
     * @throws FileStorageException
     */
    protected CardAttachment createBuyerTitleAttachment(Card card, String name, byte[] content)
            throws FileStorageException {
        if (content != null) {
            FileDescriptor fd = metadata.create(FileDescriptor.class);
            fd.setName(name);
            fd.setCreateDate(timeSource.currentTimestamp());
            fd.setExtension(BUYER_TITLE_ATTACHMENT_EXT);
            fd.setSize((long) content.length);
            // The descriptor is persisted before the content is saved; the attachment then gets
            // the buyer title type and a name from the message pack.
            em().persist(fd);

            fileStorageAPI.saveFile(fd, content);

            CardAttachment attachment = metadata.create(CardAttachment.class);
            attachment.setCard(card);
            attachment.setFile(fd);
            attachment.setName(messages.getMessage(TsDiadocApi.class,
                    "buyerTitleAttachmentName"));
            attachment.setAttachType(attachmentWorker.loadAttachmentTypeByCode("AttachmentType.buyerTitle"));
            em().persist(attachment);
            return attachment;
        } else
            return null;

    }

    /**
     * Create Buyer Title attachment or version to exist attachment.
     *
     * @param card            Card
     * @param name            Buyer Title name
     * @param content         Buyer Title in byte array
     * @return CardAttachment Buyer Title attachment
     * @throws FileStorageException
     */
    protected CardAttachment createOrUpdateBuyerTitleAttachment(Card card, String name, byte[] content)
            throws FileStorageException {
        if (content != null) {
            FileDescriptor fd = metadata.create(FileDescriptor.class);
            fd.setName(name);
            fd.setCreateDate(timeSource.currentTimestamp());
            fd.setExtension(BUYER_TITLE_ATTACHMENT_EXT);
            fd.setSize((long) content.length);
            em().persist(fd);
            fileStorageAPI.saveFile(fd, content);
            String message = messages.getMessage(TsDiadocApi.class, "buyerTitleAttachmentName");
            CardAttachment attachment = legalDocIntegrationApi.createOrUpdateGeneratedAttachment(card, fd,
                    "AttachmentType.buyerTitle", message, true, true);
            return attachment;
        } else {
            return null;
        }
    }

    /**
     * Create incoming attachment, return null if signedAttachmentInfo is null
     *
     * @param card                  Card
     * @param signedAttachmentInfo  Attachment fields filled in by integration
     * @param attachmentName        Attachment name
     * @param attachmentTypeCode    Attachment type
     * @param fileExtension         File extension
     * @return CardAttachment
     * @throws FileStorageException
     */
    @Nullable
    protected CardAttachment createIncomingAttachment(Card card, @Nullable SignedAttachmentInfo signedAttachmentInfo,
                                                      String attachmentName, String attachmentTypeCode,
                                                      String fileExtension) throws FileStorageException {
        if (signedAttachmentInfo != null) {
            FileDescriptor fd = metadata.create(FileDescriptor.class);
            fd.setName(signedAttachmentInfo.getFileName());
            fd.setCreateDate(signedAttachmentInfo.getCreationDate());
            fd.setExtension(fileExtension);

            fd.setSize((long) signedAttachmentInfo.getData().length);
            em().persist(fd);

            fileStorageAPI.saveFile(fd, signedAttachmentInfo.getData());

            ThesisCardAttachment attachment = metadata.create(ThesisCardAttachment.class);
            attachment.setCard(card);
            attachment.setFile(fd);
            attachment.setName(attachmentName);
            attachment.setAttachType(attachmentWorker.loadAttachmentTypeByCode(attachmentTypeCode));

            // Incoming signatures are stored on the attachment, while its sign flag is set to
            // false.
            createIncomingAttachmentSign(attachment, signedAttachmentInfo.getSignatureInfo(), null);
            attachment.setSign(false);

            em().persist(attachment);
            return attachment;
        } else {
            return null;
        }
    }

    /**
     * Based on SignatureInfo set signatures to attachments.
     *
     * @param attachment    Card attachment
     * @param signatureInfo Signature info from integration
     * @param oldSignatures Old signatures. If blank then create new.
     */
    protected void createIncomingAttachmentSign(CardAttachment attachment,
                                                @Nullable SignatureInfo signatureInfo,
                                                @Nullable String oldSignatures) {
        // Cases: a new signature with old ones appends, a new signature alone creates a fresh
        // list, no new signature copies the old ones, and neither leaves the attachment untouched.
        boolean useOldSignatures = StringUtils.isNotBlank(oldSignatures);
        if (signatureInfo != null) {
            String signatures;
            if (useOldSignatures) {
                signatures = signatureWorker.addEdmInboundSignature(oldSignatures, signatureInfo);
            } else {
                signatures = signatureWorker.createEdmInboundSignature(signatureInfo);
            }
            attachment.setSignatures(signatures);
        } else if (useOldSignatures) {
            attachment.setSignatures(oldSignatures);
        }

    }


    /**
     * Generates buyer title for FD using the card's buyer title generator
     * @param card           Card
     * @param edmSending     EdmSending
     * @param acceptanceData Acceptance data
     * @param signerUser     Signer
     * @return GeneratedFile buyer title
     * @throws IOException, ParseException
     */
    protected GeneratedFile generateBuyerTitleFile(Card card, EdmSending edmSending, AcceptanceData acceptanceData, TsUser signerUser) throws IOException, ParseException {
        BuyerTitleGenerator buyerTitleGenerator = getBuyerTitleGenerator(card);
        return buyerTitleGenerator.generateBuyerTitle(edmSending, acceptanceData, signerUser);
    }


    /**
     * Chooses a prototype generator by document kind: universal waybill, acceptance act, UTD and
     * invoice kinds, or UCD and invoice correction kinds; any other card throws
     * IllegalArgumentException.
     */
    protected BuyerTitleGenerator getBuyerTitleGenerator(Card card) {
        if (!(card instanceof AccountDoc))
            throw new IllegalArgumentException("Buyer title generation supported only for the account docs");
        final DocKind docKind = ((AccountDoc) card).getDocKind();
        final UUID docKindId = docKind.getId();
        if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID)) {
            return (BuyerTitleGenerator) AppBeans.getPrototype("thesis_torg12BuyerTitleGenerator", new Object[] {operatorEdm, this});
        }
        if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID)) {
            return (BuyerTitleGenerator) AppBeans.getPrototype("thesis_actBuyerTitleGenerator", new Object[] {operatorEdm, this});
        }
        if (Lists.newArrayList(LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID, LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID, LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID, LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID).contains(docKindId)) {
            return (BuyerTitleGenerator) AppBeans.getPrototype("thesis_utdBuyerTitleGenerator", new Object[] {operatorEdm, this});
        }
        if (Lists.newArrayList(LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID, LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID, LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID, LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID).contains(docKindId)) {
            return (BuyerTitleGenerator) AppBeans.getPrototype("thesis_ucdBuyerTitleGenerator", new Object[] {operatorEdm, this});
        }
        throw new IllegalArgumentException("Card is not supported for buyer title generation: " + card);
    }

    /**
     * Asks Diadoc to generate a rejection XML signed by the user's certificate. No sending, no
     * thumbprint or any error returns null; the file content is saved here, while the descriptor
     * is persisted by the caller.
     */
    @Override
    public FileDescriptor generateSignatureRejectionFile(TsCard card, String comment, TsUser signerUser) {
        final EdmSending sending = card.getEdmSending();
        if (sending == null)
            return null;

        final String emdCertificateThumbprint = getCertificateThumbprint(signerUser);
        if (StringUtils.isBlank(emdCertificateThumbprint))
            return null;

        final SignerProtos.Signer signerData = SignerProtos.Signer.newBuilder().setSignerCertificateThumbprint(emdCertificateThumbprint).build();
        final SignatureRejectionInfoProtos.SignatureRejectionInfo signatureRejectionInfo = SignatureRejectionInfoProtos.SignatureRejectionInfo.newBuilder().setErrorMessage(comment).setSigner(signerData).build();

        try {
            final GeneratedFile generatedFile = diadocApi.GenerateSignatureRejectionXml(operatorEdm.getBoxId(),
                    sending.getEdmMessageId(), sending.getEdmEntityId(), signatureRejectionInfo);
            final byte[] content = generatedFile.getContent();

            final FileDescriptor fileDescriptor = metadata.create(FileDescriptor.class);
            fileDescriptor.setName(generatedFile.getFileName());
            fileDescriptor.setCreateDate(timeSource.currentTimestamp());
            fileDescriptor.setSize((long) content.length);
            fileDescriptor.setExtension(FilenameUtils.getExtension(generatedFile.getFileName()));
            fileStorageAPI.saveFile(fileDescriptor, content);
            return fileDescriptor;
        } catch (Exception e) {
            log.error("Error while signature rejection xml generation");
            log.error(ExceptionUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * Adds new versions of formalized doc attach and its print form.
     * Old versions becomes versions of new doc attaches.
     * Old print forms are not signed
     *
     * @param card                    doc
     * @param newFormalizedDocContent new content of formalized doc
     * @return new versions of formalized doc attach with newFormalizedDocContent content
     * @throws com.telsaria.cuba.core.global.FileStorageException
     * @throws java.lang.InterruptedException
     * @throws java.util.concurrent.ExecutionException
     * @throws java.util.concurrent.TimeoutException
     * @throws java.io.IOException
     */
    protected CardAttachment addNewVersionForFormalizedDocAttachments(Card card, byte[] newFormalizedDocContent) throws FileStorageException, InterruptedException, ExecutionException, TimeoutException, IOException {
        // Both latest versions are read before any change, because adding a version relinks the
        // attachment chain.
        final CardAttachment lastFdAttachment = getLastFormalizedDocumentAttachmentVersion(card);
        final CardAttachment lastPrintFormAttachment = getLastPrintFormAttachmentVersion(card);

        final CardAttachment newFdAttachment = addNewAttachmentVersionWithSameName(card, lastFdAttachment, newFormalizedDocContent);
        // The helper assigns the default type, so the outgoingFD and FDPrintForm types are set
        // again afterwards.
        newFdAttachment.setAttachType(attachmentWorker.loadAttachmentTypeByCode("AttachmentType.outgoingFD"));

        // The print form is generated from the new content so the readable copy matches the
        // version to be signed.
        final byte[] printFormContent = createPrintFormByDocumentFileContent(newFormalizedDocContent, legalDocIntegrationApi.getPrintFormDocumentTypeForCard(card));
        final CardAttachment newPrintForm = addNewAttachmentVersionWithSameName(card, lastPrintFormAttachment, printFormContent);
        newPrintForm.setAttachType(attachmentWorker.loadAttachmentTypeByCode("AttachmentType.FDPrintForm"));


        return newFdAttachment;
    }

    /**
     * Keeps the previous file name, uses the default type, marks the version as signed and stamps
     * the current time.
     */
    protected CardAttachment addNewAttachmentVersionWithSameName(Card card, CardAttachment lastAttachmentVersion, byte[] newAttachmentContent) throws FileStorageException {
        return addNewAttachmentVersion(card, lastAttachmentVersion, newAttachmentContent, true, true, null, null);
    }

    protected CardAttachment addNewAttachmentVersion(Card card, CardAttachment lastAttachmentVersion, @Nullable byte[] newAttachmentContent, boolean defaultAttachType, boolean sign, @Nullable Date createDate, @Nullable AttachmentType attachmentType) throws FileStorageException {
        return addNewAttachmentVersion(card, lastAttachmentVersion, newAttachmentContent, defaultAttachType, sign, createDate, attachmentType, null);
    }

    /**
     * if attachmentType is null, the type of last file is used
     */
    protected CardAttachment addNewAttachmentVersion(Card card, CardAttachment lastAttachmentVersion, @Nullable byte[] newAttachmentContent,
                                                     boolean defaultAttachType, boolean sign, @Nullable Date createDate,
                                                     @Nullable AttachmentType attachmentType, @Nullable String attachmentName) throws FileStorageException {
        // The new file copies the name and extension of the previous version; with no new content
        // the old bytes are copied and the size is kept.
        final FileDescriptor sfWithSigner = metadata.create(FileDescriptor.class);
        sfWithSigner.setName(lastAttachmentVersion.getFile().getName());
        sfWithSigner.setCreateDate(createDate != null ? createDate : timeSource.currentTimestamp());
        sfWithSigner.setExtension(lastAttachmentVersion.getFile().getExtension());
        if (newAttachmentContent != null)
            sfWithSigner.setSize((long) newAttachmentContent.length);
        else
            sfWithSigner.setSize(lastAttachmentVersion.getFile().getSize());
        em().persist(sfWithSigner);

        final byte[] newAttachmentContentData;
        if (newAttachmentContent != null)
            newAttachmentContentData = newAttachmentContent;
        else
            newAttachmentContentData = fileStorageAPI.loadFile(lastAttachmentVersion.getFile());
        fileStorageAPI.saveFile(sfWithSigner, newAttachmentContentData);

        final ThesisCardAttachment newAttachment = metadata.create(ThesisCardAttachment.class);
        newAttachment.setCard(card);
        newAttachment.setFile(sfWithSigner);
        // Example: a previous file named act.xml gives the attachment name act unless a name is
        // passed.
        newAttachment.setName(attachmentName != null ? attachmentName : StringUtils.substringBeforeLast(sfWithSigner.getName(), "."));
        // defaultAttachType wins over attachmentType, which wins over the previous version's type.
        newAttachment.setAttachType(defaultAttachType ? AppBeans.get(AttachmentWorker.class).getDefaultAttachmentType() :
                (attachmentType != null ? attachmentType : lastAttachmentVersion.getAttachType()));
        newAttachment.setVersionNum(lastAttachmentVersion.getVersionNum() + 1);
        newAttachment.setSign(sign);
        em().persist(newAttachment);

        // Relinking example: with v1 a version of v2, adding v3 makes v1 and v2 versions of v3, so
        // v3 is the single top-level attachment; older versions lose their sign flag.
        for (CardAttachment attachment: card.getAttachments()) {
            if (attachment.getVersionOf() != null && attachment.getVersionOf().equals(lastAttachmentVersion)) {
                attachment.setVersionOf(newAttachment);
                ((ThesisCardAttachment) attachment).setSign(false);
            }
        }
        lastAttachmentVersion.setVersionOf(newAttachment);
        ((ThesisCardAttachment) lastAttachmentVersion).setSign(false);

        return newAttachment;
    }

    protected CardAttachment getLastFormalizedDocumentAttachmentVersion(Card card) {
        return getLastAttachmentVersionWithType(card, "AttachmentType.outgoingFD");
    }

    protected CardAttachment getLastPrintFormAttachmentVersion(Card card) {
        return getLastAttachmentVersionWithType(card, "AttachmentType.FDPrintForm");
    }

    /**
     * The latest version is the attachment of that type with no versionOf link; the first one
     * found in the list is returned.
     */
    protected CardAttachment getLastAttachmentVersionWithType(Card card, String typeCode) {
        if (card == null || CollectionUtils.isEmpty(card.getAttachments()))
            return null;

        for (CardAttachment attachment : card.getAttachments()) {
            if (attachment.getVersionOf() == null && typeCode.equals(attachment.getAttachType().getCode())) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * Removes every attachment of the type, including older versions, from the card and the
     * database, and returns how many were removed.
     */
    protected int removeGeneratedAttachmentsByType(Card card, String typeCode) {
        if (card == null || CollectionUtils.isEmpty(card.getAttachments()))
            return 0;

        final List<CardAttachment> removedAttachments = new ArrayList<>();
        for (CardAttachment attachment : card.getAttachments()) {
            if (typeCode.equals(attachment.getAttachType().getCode()))
                removedAttachments.add(attachment);
        }
        card.getAttachments().removeAll(removedAttachments);
        for (CardAttachment attachment : removedAttachments) {
            em().remove(attachment);
        }
        return removedAttachments.size();
    }

    /**
     * Returns the attachment named in the signature details only while it is still the latest
     * version.
     */
    @Nullable
    protected CardAttachment getLastOutgoingDocumentAttachmentVersion(Card card) {
        if (card == null || CollectionUtils.isEmpty(card.getAttachments()))
            return null;

        final EdmSignatureDetails edmSignatureDetails = legalDocIntegrationApi.loadEdmSignatureDetails(card);
        if (edmSignatureDetails != null && edmSignatureDetails.getAttachment() != null) {
            for (CardAttachment attachment : card.getAttachments()) {
                if (attachment.getVersionOf() == null && attachment.getId().equals(edmSignatureDetails.getAttachment().getId())) {
                    return attachment;
                }
            }
        }
        return null;
    }

    protected EdmSignatureDetails loadEdmSignatureDetails(Card card) {
        return legalDocIntegrationApi.loadEdmSignatureDetails(card);
    }

    public List<EdmSignatureDetails> loadEdmSignatureDetailsList(List<? extends Card> cards) {
        return legalDocIntegrationApi.loadEdmSignatureDetailsList(cards);
    }

    /**
     * Test signer data allows everything. Otherwise a user may sign when Diadoc returns signer
     * details for the user's certificate and the title type derived from format and buyer side;
     * errors give false.
     */
    @Override
    public boolean userCanSignFormalizedDocuments(User user, boolean buyer, EdmDocumentFormat edmDocumentFormat) {
        if (useTestSignerData())
            return true;

        final Transaction tx = persistence.getTransaction();
        try {
            user = em().find(User.class, user.getId(), "_minimal");
            final ExtendedSignerProtos.DocumentTitleType documentTitleType = DiadocTools.getDocumentTitleType(edmDocumentFormat, buyer);
            return loadExtendedSignerDetails((TsUser) user, documentTitleType) != null;
        } catch (Exception e) {
            log.error("Error while retrieving formalized document signer permissions");
            log.error(ExceptionUtils.getStackTrace(e));
            return false;
        } finally {
            tx.end();
        }
    }

    /**
     * Each distinct title type must have signer details; an empty collection gives false.
     */
    @Override
    public boolean userCanSignFormalizedDocuments(User user, boolean buyer, Collection<EdmDocumentFormat> edmDocumentFormatSet) {
        if (useTestSignerData())
            return true;

        final Transaction tx = persistence.getTransaction();
        try {
            user = em().find(User.class, user.getId(), "_minimal");
            final HashSet<ExtendedSignerProtos.DocumentTitleType> documentTitleTypes = new HashSet<>();
            for (EdmDocumentFormat edmDocumentFormat : edmDocumentFormatSet) {
                documentTitleTypes.add(DiadocTools.getDocumentTitleType(edmDocumentFormat, buyer));
            }
            for (ExtendedSignerProtos.DocumentTitleType documentTitleType : documentTitleTypes) {
                if (loadExtendedSignerDetails((TsUser) user, documentTitleType) == null)
                    return false;
            }

            return documentTitleTypes.size() > 0;
        } catch (Exception e) {
            log.error("Error while retrieving formalized documents signer permissions", e);
            return false;
        } finally {
            tx.end();
        }
    }

    /**
     * Whitespace is removed from the thumbprint before the lookup; a user without one gives null.
     */
    public ExtendedSignerProtos.ExtendedSignerDetails loadExtendedSignerDetails(TsUser user, ExtendedSignerProtos.DocumentTitleType documentTitleType) throws IOException {
        final String certificateThumbprint = getCertificateThumbprint(user);
        if (StringUtils.isBlank(certificateThumbprint))
            return null;

        // remove all whitespaces from certificate thumbprint
        return diadocApi.GetExtendedSignerDetails(operatorEdm.getBoxId(), certificateThumbprint.replaceAll("\\s+",""), documentTitleType);
    }

    /**
     * Uses the first employee of the user; a deleted employee or no employee gives null.
     */
    public String getCertificateThumbprint(TsUser user) {
        if (user == null)
            return null;

        final TsUser reloadedUser = GetTx.find(TsUser.class, user.getId(), "tsUserWithEmployee");
        final Employee employee = reloadedUser.getEmployees() == null ? null : Iterables.getFirst(reloadedUser.getEmployees(), null);
        return employee != null && !employee.isDeleted() ? employee.getEmdCertificateThumbprint() : null;
    }

    public void autoSignReceipts() {
        // Signs receipts in batches, waiting up to 60000 ms for each task and passing the next
        // batch key, and stops when a batch signs none; any error is logged and rethrown.
        GetTx.run(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {
                try {
                    AsyncMethodResultProtos.AsyncMethodResult result = diadocApi.AutoSignReceipts(operatorEdm.getBoxId(), null, null);
                    //необходимо подписать квитанции в цикле, каждый раз запрашивая у диадока кол-во подписанных квитанций.
                    CloudSignProtos.AutosignReceiptsResult autosignReceiptsResult = diadocApi.WaitAutosignReceiptsResult(result.getTaskId(), 60000); //1 мин
                    while (autosignReceiptsResult.getSignedReceiptsCount() > 0) {
                        result = diadocApi.AutoSignReceipts(operatorEdm.getBoxId(), null, autosignReceiptsResult.getNextBatchKey());
                        autosignReceiptsResult = diadocApi.WaitAutosignReceiptsResult(result.getTaskId(), 60000); //1 мин
                    }
                } catch (Exception e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                    throw new LegalDocException(e);
                }
            }
        });
    }

    /**
     * Builds the full-docflow zip, polling while Diadoc returns RetryAfter, and downloads it from
     * the shelf. No content gives null, and errors including the timeout become LegalDocException.
     */
    @Override
    public byte[] createDocumentZip(Card card, EdmSending edmSending) {
        final String boxId = edmSending.getBoxId();
        final String messageId = edmSending.getEdmMessageId();
        final String documentId = edmSending.getEdmEntityId();
        final Boolean fullDocflow = Boolean.TRUE;
        try {
            return getAsyncOperationResult(new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    DocumentZipResult documentZipResult = diadocApi.GenerateDocumentZip(boxId, messageId, documentId, fullDocflow);
                    while (documentZipResult != null && documentZipResult.getRetryAfter() != 0) {
                        Thread.sleep(documentZipResult.getRetryAfter() * 1000);
                        documentZipResult = diadocApi.GenerateDocumentZip(boxId, messageId, documentId, fullDocflow);
                    }
                    if (documentZipResult != null && documentZipResult.hasContent()) {
                        return diadocApi.ShelfDownload(documentZipResult.getDocumentZip().getZipFileNameOnShelf());
                    }
                    log.warn("Document zip generation result is empty");

                    return null;
                }
            });
        } catch (Exception e) {
            throw new LegalDocException(e);
        }
    }

    /**
     * True when the recipient status is WithRecipientSignature or InvalidRecipientSignature;
     * errors count as not signed.
     */
    @Override
    public boolean isDocumentAlreadySigned(EdmSending edmSending) {
        try {
            final DocumentProtos.Document document = loadDocument(edmSending);
            if (document == null)
                return false;
            final DocumentProtos.RecipientResponseStatus recipientResponseStatus = document.getRecipientResponseStatus();
            return recipientResponseStatus.equals(DocumentProtos.RecipientResponseStatus.InvalidRecipientSignature) ||
                    recipientResponseStatus.equals(DocumentProtos.RecipientResponseStatus.WithRecipientSignature);
        } catch (Exception e) {
            log.error("Document signature check failed");
            log.error(ExceptionUtils.getStackTrace(e));
            return false;
        }
    }

    /**
     * Read on every call, so changing the property takes effect without creating a new instance.
     */
    public boolean useTestSignerData() {
        return Boolean.valueOf(AppContext.getProperty("thesis.diadoc.useTestSignerDetails"));
    }

    /**
     * Fixed test signer details bound to the operator box, used instead of real certificate data
     * when test signer data is enabled.
     */
    public ExtendedSignerProtos.ExtendedSigner createTestSignerDetails(ExtendedSignerProtos.SignerStatus signerStatus) {
        final ExtendedSignerProtos.ExtendedSignerDetails signerDetails = ExtendedSignerProtos.ExtendedSignerDetails.newBuilder()
                .setSignerType(ExtendedSignerProtos.SignerType.LegalEntity)
                .setSignerPowers(ExtendedSignerProtos.SignerPowers.PersonMadeOperation)
                .setSignerStatus(signerStatus)
                .setSignerPowersBase("Authorized")
                .setInn("9644545948")
                .setJobTitle("Job title")
                .setSurname("Ivanov")
                .setFirstName("Ivan")
                .setPatronymic("Ivanovich")
                .setSignerOrganizationName("Test organization")
                .build();
        return ExtendedSignerProtos.ExtendedSigner.newBuilder().setSignerDetails(signerDetails).setBoxId(operatorEdm.getBoxId()).build();
    }
}
