package com.telsaria.thesis.core.legaldocintegration.diadoc;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.Proto.Events.DiadocMessage_GetApiProtos;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos;
import Diadoc.Api.Proto.LockModeProtos;
import Diadoc.Api.Proto.OrganizationProtos;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.AttachmentWorker;
import com.telsaria.thesis.core.app.CardCommentService;
import com.telsaria.thesis.core.app.NumerationWorker;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.app.SignatureWorker;
import com.telsaria.thesis.core.app.legaldoc.OperatorEdmTools;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.LegalDocApi;
import com.telsaria.thesis.core.legaldocintegration.LegalDocException;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.creator.DiadocDocCreator;
import com.telsaria.thesis.core.legaldocintegration.diadoc.sending.DiadocSendingManager;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfWorkerAPI;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each operator its own instance with its own connection and login.
 */
@Component(TsDiadocApi.NAME)
@Scope("prototype")
public class TsDiadocApi implements LegalDocApi {

    public final static String NAME = "ts_TsDiadocApi";

    private static Log log = LogFactory.getLog(TsDiadocApi.class);

    protected static String FD_ATTACHMENT_EXT = "xml";
    protected static String BUYER_TITLE_ATTACHMENT_EXT = FD_ATTACHMENT_EXT;
    protected static String SIGNATURE_REJECTION_ATTACHMENT_EXT = FD_ATTACHMENT_EXT;
    protected static String EDM_ARCHIVE_ATTACHMENT_EXT = "zip";
    protected static String EDM_ARCHIVE_ATTACHMENT_NAME = "edm_archive.zip";
    protected static Integer INBOUND_DOC_PROCESSING_DEFAULT_LIMIT = 200;
    protected static Integer DOCFLOW_EVENTS_PROCESSING_DEFAULT_LIMIT = 400;
    protected static Integer INBOUND_DOC_API_FILTER_LIMIT = 100;
    protected static Integer PROCESS_SIGNING_ATTACHMENTS_GENERATION_REQUIRED_DOCUMENTS_LIMIT = 200;
    protected static Integer PROCESS_PREPARATION_REQUIRED_DOCUMENTS_LIMIT = 200;
    protected static Integer PROCESS_SENDING_PREPARATION_REQUIRED_DOCUMENTS_LIMIT = 200;

    protected static int MAX_COMMENT_LENGTH = 8000;

    protected final DiadocApi diadocApi;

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

    protected boolean useTestSignature;


    public TsDiadocApi(String apiClientId, String url, String proxyHost, String proxyPort, OperatorEdm operatorEdm) {
        this.operatorEdm = operatorEdm;
        // Any value other than "true", ignoring case, including a missing property, means real
        // signatures are sent.
        this.useTestSignature = "true".equalsIgnoreCase(AppContext.getProperty("legaldoc.useTestSignature"));
        // Connection setup errors are wrapped so callers see only LegalDocException.
        try {
            this.diadocApi = createDiadocApi(apiClientId, url, proxyHost, proxyPort, operatorEdm);
        } catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
            throw new LegalDocException(e);
        }
    }

    protected DiadocApi createDiadocApi(String apiClientId, String url, String proxyHost, String proxyPort, OperatorEdm operatorEdm)
            throws IOException, NoSuchAlgorithmException, KeyManagementException {
        DiadocApi diadocApi = new DiadocApi(apiClientId, url);
        // A proxy is used only when both host and port are set; a port that is not a number makes
        // Integer.valueOf throw NumberFormatException.
        boolean isProxyUsed = proxyHost != null && proxyPort != null;
        if (isProxyUsed) {
            HttpHost proxy = new HttpHost(proxyHost, Integer.valueOf(proxyPort), "http");
            diadocApi.setHttpParameter("http.route.default-proxy", proxy);
        }
        // Timeouts are optional; when a property is absent the client keeps its own default.
        // Values are parsed as integers and passed to the HTTP client as milliseconds.
        String connectionTimeout = AppContext.getProperty("diadoc.api_connection_timeout");
        if (connectionTimeout != null) {
            diadocApi.setHttpParameter("http.connection.timeout", Integer.valueOf(connectionTimeout));
        }
        String socketTimeout = AppContext.getProperty("diadoc.api_socket_timeout");
        if (socketTimeout != null) {
            diadocApi.setHttpParameter("http.socket.timeout", Integer.valueOf(socketTimeout));
        }
        // Authentication happens while the object is built, so every instance is connected before
        // use; the stored password is decrypted only for this call.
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

    @Override
    public void sendWaitingDoc(EdmSending edmSending, SubscriberEdm subscriberEdm) {
        try {
            TsCard waitingCard = (TsCard) edmSending.getCard();
            // A card without stored signature data cannot be sent, so sending stops here with an
            // error.
            EdmSignatureDetails edmSignatureDetails = loadEdmSignatureDetails(waitingCard);
            if (edmSignatureDetails == null) {
                throw new RuntimeException("Unable to find card signature data");
            }
            CardAttachment attachment = edmSignatureDetails.getAttachment();
            // The attachment type decides the path: formalized documents are sent by signing an
            // existing draft, everything else is uploaded and posted as a new message.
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

    @Override
    public void sendWaitingPackageDoc(EdmSending edmSending, SubscriberEdm subscriberEdm) {
        try {
            TsCard waitingCard = (TsCard) edmSending.getCard();
            List<EdmSending> childEdmSendings = loadChildEdmSendings(edmSending);

            // Set once any child is formalized; together with isDraftSending this tells whether a
            // draft was prepared but not used.
            boolean isDraftExists = false;
            // Starts true and drops to false as soon as one child document is not formalized; a
            // package is sent as a draft only when every child has an outgoingFD attachment. With
            // no children it stays true.
            boolean isDraftSending = true;
            List<Card> docs = new ArrayList<>(childEdmSendings.size());
            for (EdmSending childEdmSending : childEdmSendings) {
                docs.add(childEdmSending.getCard());
            }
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

            // A locked package cannot go as a draft: drafts carry no lock mode, so a locked
            // sending always falls back to a full message post, which is the only path that sets
            // LockMode.Full.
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

            edmSending.setEdmMessageId(sentMsg.getMessageId());
            edmSending.setBoxId(operatorEdm.getBoxId());
            for (EdmSending docEdmSending : childEdmSendings) {
                docEdmSending.setEdmMessageId(sentMsg.getMessageId());
                docEdmSending.setBoxId(operatorEdm.getBoxId());
                // Sent entities are matched back to cards by CustomDocumentId, which holds the
                // card id as a string; a child with no matching entity keeps its previous entity
                // id.
                for (DiadocMessage_GetApiProtos.Entity entity : sentMsg.getEntitiesList()) {
                    if (docEdmSending.getCard().getId().toString()
                            .equals(entity.getDocumentInfo().getCustomDocumentId())) {
                        docEdmSending.setEdmEntityId(entity.getEntityId());
                        break;
                    }
                }
                docEdmSending.setEdmState(EdmState.OUTBOUND_SENDING_STATE_CHECK);
            }
            edmSending.setEdmState(EdmState.OUTBOUND_SENDING_STATE_CHECK);

            // recycle draft
            if (isDraftExists && !isDraftSending) {
                deleteDraftUnsafe(waitingCard, draftBoxId, draftMessageId);
            }
        } catch (Exception e) {
            throw new LegalDocException(e);
        }
    }

    @Override
    public void deleteDraftUnsafe(Card card) {
        EdmSending edmSending = loadEdmSending(card, "_local");
        if (edmSending == null) {
            return;
        }
        // Only a sending still in formalized preparation has a draft in Diadoc; for other states
        // the box and message ids belong to a sent message and must not be recycled.
        if (EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION.equals(edmSending.getEdmState())) {
            String draftBoxId = edmSending.getBoxId();
            String draftMessageId = edmSending.getEdmMessageId();

            // Both ids are needed to address the draft; without either one there is nothing to
            // recycle.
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

    @Nullable
    public EdmSending loadEdmSending(final Card card, final String viewName) {
        // Runs in its own transaction and returns the first match, or null when the card has no
        // sending.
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

    protected DiadocMessage_GetApiProtos.Message sendPackageDoc(EdmSending edmSending, List<EdmSending> childEdmSendings,
                                                                Map<UUID, EdmSignatureDetails> docsEdmSignatureDetails,
                                                                SubscriberEdm subscriberEdm)
            throws Exception {
        DiadocMessage_PostApiProtos.MessageToPost.Builder messageBuilder =
                diadocSendingManager.createCardSendingMessageBuilder(subscriberEdm);

        // Full lock is used for locked sendings, Send lock otherwise.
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
                // Drafts hold only formalized documents, so a non-formalized child makes the
                // package unsendable as a draft.
                throw new RuntimeException("Unable to send package of documents draft with non-formalized data");
            }
        }

        // The null first argument is passed through to SendDraft unchanged.
        return diadocApi.SendDraft(null, draftBuilder.build());
    }

    protected void setSignature(DiadocMessage_PostApiProtos.SignedContent.Builder signedContentBuilder,
                                ByteString signatureBytes) {
        // With a test signature the provided signature bytes are ignored and Diadoc signs with its
        // test signature instead.
        if (useTestSignature) {
            log.info("Test signature used");
            signedContentBuilder.setSignWithTestSignature(true);
        } else {
            signedContentBuilder.setSignature(signatureBytes);
        }
    }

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
        TsCard card = (TsCard) edmSending.getCard();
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
        // The stored signature is Base64 text; it is decoded to raw bytes before being attached.
        setSignature(signedContentBuilder, ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())));

        /*
        sending the message:
         */
        DiadocMessage_PostApiProtos.MessageToPost messageToPost = diadocSendingManager.createCardSendingMessage(edmSending,
                subscriber, docFile.getName(), signedContentBuilder);
        DiadocMessage_GetApiProtos.Message sentMsg = diadocApi.PostMessage(messageToPost);
        // The entity id is found by the card id held in CustomDocumentId; if no entity matches, it
        // is left unchanged.
        edmSending.setEdmMessageId(sentMsg.getMessageId());
        for (DiadocMessage_GetApiProtos.Entity entity : sentMsg.getEntitiesList()) {
            if (card.getId().toString().equals(entity.getDocumentInfo().getCustomDocumentId())) {
                edmSending.setEdmEntityId(entity.getEntityId());
                break;
            }
        }
        edmSending.setBoxId(operatorEdm.getBoxId());
        edmSending.setEdmState(EdmState.OUTBOUND_SENDING_STATE_CHECK);
    }

    protected DiadocMessage_PostApiProtos.DraftToSend.Builder createDraftSendingBuilder(EdmSending edmSending, SubscriberEdm subscriberEdm) {
        return DiadocMessage_PostApiProtos.DraftToSend.newBuilder()
                .setBoxId(edmSending.getBoxId())
                .setToBoxId(subscriberEdm.getBoxId())
                .setDraftId(edmSending.getEdmMessageId());
    }

    protected void setFormalizedDocumentDataToSendDraft(DiadocMessage_PostApiProtos.DraftToSend.Builder draftBuilder,
                                                        EdmSending edmSending, EdmSignatureDetails edmSignatureDetails) {
        TsCard card = (TsCard) edmSending.getCard();

        // The signature and patched content id are both required for the sender signature; a blank
        // one fails the whole draft before anything is sent.
        if (edmSignatureDetails == null || StringUtils.isBlank(edmSignatureDetails.getSignature()) ||
                StringUtils.isBlank(edmSignatureDetails.getPatchedContentId())) {
            throw new RuntimeException("Unable to retrieve signature data for card " + card.getId());
        }

        DiadocMessage_PostApiProtos.DocumentSenderSignature.Builder docSignature =
                DiadocMessage_PostApiProtos.DocumentSenderSignature.newBuilder()
                        .setSignature(ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())))
                        .setPatchedContentId(edmSignatureDetails.getPatchedContentId())
                        .setParentEntityId(edmSending.getEdmEntityId());

        draftBuilder.addDocumentSignatures(docSignature);
    }

    protected void setFormalizedDocumentDataToSend(DiadocMessage_PostApiProtos.MessageToPost.Builder messageBuilder,
                                                   EdmSending edmSending, EdmSignatureDetails edmSignatureDetails)
            throws Exception {
        TsCard card = (TsCard) edmSending.getCard();
        DiadocMessage_PostApiProtos.XmlDocumentAttachment xmlDocumentAttachment =
                createDocumentXmlAttachment(card, edmSignatureDetails.getAttachment(), card.getId(), edmSignatureDetails.getSignature());
        addFormalizedAttachmentToMessage(card, messageBuilder, xmlDocumentAttachment);
    }

    protected void setNonFormalizedDocumentDataToSend(DiadocMessage_PostApiProtos.MessageToPost.Builder messageBuilder,
                                                      EdmSending edmSending, EdmSignatureDetails edmSignatureDetails)
            throws Exception {
        TsCard card = (TsCard) edmSending.getCard();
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

    protected void sendFormalizedDocumentDraft(EdmSending sending, EdmSignatureDetails edmSignatureDetails, SubscriberEdm subscriberEdm) throws IOException {
        DiadocMessage_PostApiProtos.DraftToSend.Builder draftBuilder = DiadocMessage_PostApiProtos.DraftToSend.newBuilder()
                .setBoxId(sending.getBoxId())
                .setToBoxId(subscriberEdm.getBoxId())
                .setDraftId(sending.getEdmMessageId());

        setFormalizedDocumentDataToSendDraft(draftBuilder, sending, edmSignatureDetails);
        DiadocMessage_GetApiProtos.Message message = diadocApi.SendDraft(null, draftBuilder.build());
        // When SendDraft returns no message the previous draft message id is kept, but the state
        // still moves to the state check.
        if (message != null) {
            sending.setEdmMessageId(message.getMessageId());
        }
        sending.setEdmState(EdmState.OUTBOUND_SENDING_STATE_CHECK);
    }


    /**
     * Order: outbound documents waiting to send are handled first, then operator responses, then
     * inbound documents.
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
     * Order: sending preparation runs before general preparation and signing attachment
     * generation.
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
}
