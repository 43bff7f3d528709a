package com.telsaria.thesis.core.legaldocintegration.diadoc;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.Proto.Docflow.AttachmentProtos;
import Diadoc.Api.Proto.Docflow.DocflowApiProtos;
import Diadoc.Api.Proto.Docflow.DocflowProtos;
import Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos;
import Diadoc.Api.Proto.Docflow.InvoiceDocflowProtos;
import Diadoc.Api.Proto.Docflow.RecipientSignatureRejectionDocflowProtos;
import Diadoc.Api.Proto.Docflow.XmlBilateralDocflowProtos;
import Diadoc.Api.Proto.DocumentIdProtos;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.app.CardCommentService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.enums.CardCommentType;
import com.telsaria.thesis.core.enums.DocLgiSigningStatus;
import com.telsaria.thesis.core.global.cardcommentcreator.UserCardCommentCreator;
import com.telsaria.thesis.core.legaldocintegration.LegalDocApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignatureInfo;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignedAttachmentInfo;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("ts_TsDiadocApi")
@Scope("prototype")
public class TsDiadocApi implements LegalDocApi {

    private static Log log = LogFactory.getLog(TsDiadocApi.class);

    protected static String EDM_ARCHIVE_ATTACHMENT_EXT = "zip";

    protected static String EDM_ARCHIVE_ATTACHMENT_NAME = "edm_archive.zip";

    protected static int MAX_COMMENT_LENGTH = 8000;

    protected final DiadocApi diadocApi;

    protected OperatorEdm operatorEdm;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Messages messages;

    @Inject
    protected CardCommentService cardCommentService;

    /**
     * Only one docflow kind is examined, in the order XML bilateral, universal transfer, then
     * plain bilateral. For the first two, the buyer title is stored as an incoming attachment. For
     * plain bilateral, the recipient signature is applied to the outgoing attachment instead.
     */
    protected void createSignedByRecipientAttachments(EdmSending edmSending, DocflowProtos.Docflow docflow) throws IOException, FileStorageException {
        // The card is loaded with the edmSendingPreparation view before any attachment work, so
        // the attachment helpers below receive a managed card.
        Card card = (Card) em().find(Card.class, edmSending.getCard().getId(), new String[]{"edmSendingPreparation"});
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
     * Uses the same docflow precedence as the signed case. If no rejection sub-docflow exists,
     * nothing is loaded and the card is not read.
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
            Card card = (Card) em().find(Card.class, edmSending.getCard().getId(), new String[]{"edmSendingPreparation"});
            AttachmentProtos.SignedAttachment signedAttachment = recipientSignatureRejectionDocflow.getRecipientSignatureRejectionAttachment();
            SignedAttachmentInfo signedAttachmentInfo = loadSignedAttachmentInfo(signedAttachment, edmSending.getEdmMessageId(), true);
            createOrUpdateIncomingSignatureRejectionAttachment(card, signedAttachmentInfo);
        }
    }

    /**
     * The archive bytes are built from the sending's card as passed in, while the attachment is
     * attached to the freshly loaded card. The stored file name is fixed, and the display name
     * comes from the message pack.
     */
    protected void createEdmArchiveAttachment(EdmSending edmSending) throws FileStorageException {
        Card card = (Card) em().find(Card.class, edmSending.getCard().getId(), new String[]{"edmSendingPreparation"});
        byte[] data = createDocumentZip(edmSending.getCard(), edmSending);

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
     * Regenerates the archive only when an edmArchive attachment already exists; cards that never
     * got one are left without it.
     */
    protected void createEdmArchiveAttachmentIfExists(EdmSending edmSending) throws FileStorageException {
        Card card = (Card) em().find(Card.class, edmSending.getCard().getId(), new String[]{"edmSendingPreparation"});
        CardAttachment lastVersionCardAttachment = getLastAttachmentVersionWithType(card, "AttachmentType.edmArchive");
        if (lastVersionCardAttachment != null)
            createEdmArchiveAttachment(edmSending);
    }

    /**
     * Signed is checked before rejected, so a docflow reporting both is treated as signed. Returns
     * false when neither holds, leaving the card waiting.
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
     * Aggregates recipient responses for a package card and signals its ResponseSignatureWaiting
     * activity once. Returns true only when a transition was signalled.
     */
    protected boolean signalResponseSignatureWaitingPackageDocCard(
            EdmSending edmSending,
            List<EdmSending> childEdmSendings,
            Map<EdmSending, DocumentWithDocflowProtos.DocumentWithDocflow> docflowsBySending,
            Map<UUID, Boolean> responseSignatureRequestedDocInfo) throws IOException, FileStorageException {

        // Counts only children whose sending requires a response signature. A child already marked
        // SIGNED or REFUSED is counted from its stored status, so a later poll does not create its
        // attachments or comments again.
        int documentSignedByRecipientCount = 0;
        int documentRejectedByRecipientCount = 0;
        int invalidSignatureWithResponseRequiredCount = 0;
        boolean processingNotComplete = false;
        String signatureRejectionComment = null;

        for (EdmSending childEdmSending : childEdmSendings) {
            if (childEdmSending.getResponseSignatureRequired()) {
                Doc doc = (Doc) childEdmSending.getCard();
                doc = em().reload(doc, "_local");
                // A child whose incoming signature is invalid is not checked against the docflow
                // at all; it only raises the invalid count, which forces the mixed-results
                // transition.
                if (!DocLgiSigningStatus.INVALID_SIGNATURE.equals(doc.getLgiSigningInStatus())) {
                    // Children absent from the map or mapped to null or false are skipped, so they
                    // affect neither the counters nor the completeness check.
                    if (BooleanUtils.isTrue(responseSignatureRequestedDocInfo.get(doc.getId()))) {
                        if (DocLgiSigningStatus.SIGNED.equals(doc.getLgiSigningOutStatus())) {
                            documentSignedByRecipientCount++;
                        } else if (DocLgiSigningStatus.REFUSED.equals(doc.getLgiSigningOutStatus())) {
                            documentRejectedByRecipientCount++;
                        } else {
                            // Assumes every pending child has an entry in docflowsBySending; a
                            // missing entry makes getDocflow() throw a NullPointerException.
                            DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow = docflowsBySending.get(childEdmSending);
                            boolean documentSignedByRecipient = isDocumentSignedByRecipient(docWithDocflow.getDocflow());
                            boolean documentRejectedByRecipient = isDocumentRejectedByRecipient(docWithDocflow.getDocflow());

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
                                // Only the first rejection comment found in iteration order is
                                // kept for the package-level signal; every rejected child still
                                // gets its own card comment.
                                if (signatureRejectionComment == null)
                                    signatureRejectionComment = docSignatureRejectionComment;

                                doc.setLgiSigningOutStatus(DocLgiSigningStatus.REFUSED);
                                em().merge(doc);
                            }
                            // The archive is rebuilt once per child in the pass that first sees
                            // its final outcome, after the signed or rejection attachments have
                            // been added.
                            if (documentSignedByRecipient || documentRejectedByRecipient)
                                createEdmArchiveAttachment(childEdmSending);
                        }
                    }
                } else
                    invalidSignatureWithResponseRequiredCount++;
            }
        }

        // Any required-response child that is neither signed nor rejected yet postpones the whole
        // package: nothing is signalled and the caller sees false so it can poll again.
        // Attachments and status changes already made for other children in this pass stay in
        // place.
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
            // With an unlocked sending, the rejection comment is passed on only when exactly one
            // child was refused; a locked sending always passes the first collected comment, which
            // may be null.
            String signalSignatureRejectionComment = (!edmSending.getLocked()) && (documentRejectedByRecipientCount != 1) ? null : signatureRejectionComment;
            signalExecution(edmSending,
                    getFullEdmActivityName(edmSending.getCard().getState(), "ResponseSignatureWaiting"),
                    "Refused",
                    signalSignatureRejectionComment);
        }

        return true;
    }

    /**
     * The title line and newline are always written, so a null rejection comment still yields a
     * comment holding only the title.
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
     * Text longer than 8000 characters is cut to 8000 and "..." is appended, so the stored comment
     * can reach 8003 characters. A failure while persisting is logged and swallowed, so the
     * surrounding signalling continues.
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

    protected Map<String, Object> getUserCardCommentCreatorAttributes(Card card, String comment) {
        Map<String, Object> params = new HashMap<>();
        params.put(UserCardCommentCreator.CARD_PARAM, card);
        params.put(UserCardCommentCreator.CARD_COMMENT_TYPE_PARAM, CardCommentType.CUSTOM);
        params.put(UserCardCommentCreator.USER_COMMENT_PARAM, comment);
        // Empty maps are passed instead of null for the user and index parameters, and there is no
        // parent comment, so this is a top-level comment that notifies nobody.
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
     * The precedence here must match the attachment builders above, so that a docflow judged
     * signed is also the one whose attachments are created. Any other docflow kind counts as not
     * signed.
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
     * Uses the same precedence as the signed check; unknown docflow kinds count as not rejected.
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
     * Only outbound invoice and universal transfer docflows carry a confirmation docflow. For
     * every other kind the result is false, so such a card never leaves
     * EdmOperatorConfirmationWaiting through this path.
     */
    protected boolean isEdmOperatorConfirmationDocflowFinished(@Nullable DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow) {
        if (docWithDocflow != null) {
            InvoiceDocflowProtos.InvoiceConfirmationDocflow confirmationDocflow = getConfirmationDocflow(docWithDocflow.getDocflow());
            return (confirmationDocflow != null) && confirmationDocflow.getIsFinished();
        }
        return false;
    }

    protected boolean signalEdmOperatorConfirmationWaitingPackageDocCard(EdmSending edmSending,
                                                                         List<EdmSending> childEdmSendings,
                                                                         Map<EdmSending, DocumentWithDocflowProtos.DocumentWithDocflow> docflowsBySending,
                                                                         Map<UUID, Boolean> needToSignConfirmationDocInfo) {
        // Returns at the first required child whose confirmation is missing or unfinished, so the
        // package signals "Ok" only when all required children are confirmed. If no child requires
        // confirmation, "Ok" is signalled at once.
        for (EdmSending childEdmSending : childEdmSendings) {
            Doc doc = (Doc) childEdmSending.getCard();
            if (BooleanUtils.isTrue(needToSignConfirmationDocInfo.get(doc.getId()))) {
                DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow = docflowsBySending.get(childEdmSending);
                // A required child without an entry in docflowsBySending causes a
                // NullPointerException here.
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
     * Returns null for docflow kinds without an operator confirmation; callers must handle null.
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
     * This calls the Docflow overload directly, so a null docWithDocflow throws instead of being
     * treated as unfinished.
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

    protected boolean signalRecipientReceiptWaitingPackageDocCard(EdmSending edmSending,
                                                                  List<EdmSending> childEdmSendings,
                                                                  Map<EdmSending, DocumentWithDocflowProtos.DocumentWithDocflow> docflowsBySending,
                                                                  Map<UUID, Boolean> needToSignRecipientReceiptDocInfo) {

        // Same all-or-nothing rule as confirmation: any required child whose receipt is unfinished
        // keeps the whole package waiting.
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
     * Outbound invoice is checked first here, unlike the signature checks, because receipt applies
     * to invoices as well. Other docflow kinds report false.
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
     * Makes one batch request for all sendings. The returned documents are taken as the service
     * returns them, with no remapping to sendings here.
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

}
