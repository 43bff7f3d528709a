package com.telsaria.thesis.core.legaldocintegration.diadoc;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.GeneratedFile;
import Diadoc.Api.Proto.DocumentIdProtos;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos;
import Diadoc.Api.Proto.OrganizationProtos;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.AttachmentWorker;
import com.telsaria.thesis.core.app.SignatureWorker;
import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.LegalDocApi;
import com.telsaria.thesis.core.legaldocintegration.LegalDocException;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignatureInfo;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignedAttachmentInfo;
import com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.BuyerTitleGenerator;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.mail.internet.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every caller its own instance, because the Diadoc client, operator and
 * cached organization are held in fields.
 */
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Component("ts_TsDiadocApi")
public class TsDiadocApi implements LegalDocApi {
    private static Log log = LogFactory.getLog(TsDiadocApi.class);
    /**
     * The buyer title uses the same file extension as formalized document attachments.
     */
    protected static String BUYER_TITLE_ATTACHMENT_EXT = FD_ATTACHMENT_EXT;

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
    protected Messages messages;

    protected OrganizationProtos.Organization currentDiadocOrganization;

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

            // A package already in formalized sending preparation reuses its existing child
            // sendings. Any other state creates new drafts for the child documents, so calling
            // this again after a state change produces fresh drafts.
            if (sending != null && EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION.equals(sending.getEdmState())) {
                //get child documents' sendings
                docEdmSendings = this.loadChildEdmSendings(sending);
            } else {
                // Create draft documents for formal documents
                packageEdmSending = reloadedCard.getEdmSending();
                // The package-level sending is created only once and then kept on the card. It
                // copies the card's lock flag and starts in UNDEFINED until the drafts are
                // prepared.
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

            // The response covers the whole package, so each child sending picks its own patched
            // content out of the shared response by entity id.
            for (EdmSending docEdmSending : docEdmSendings) {
                // Create new versions and attach signatrue details to it
                processPrepareDocumentsToSignRequestResponse(preparedDocs, docEdmSending,
                        docEdmSending.getCard(), reloadedSigner);
            }

            // Drafts, new attachment versions and signature details are committed together. Any
            // failure rolls all of them back and is rethrown as LegalDocException, after the stack
            // trace is logged.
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
            // A new draft is created unless the card already has a sending in formalized sending
            // preparation. This lets a repeated prepare call reuse the existing draft.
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
        for (DiadocMessage_PostApiProtos.DocumentPatchedContent docPatchedContent : preparedDocs.getDocumentPatchedContentsList()) {
            // Only the patched content whose entity id matches this sending is used. If several
            // match, the last one in the response wins. If none match, no new version and no
            // signature details are created, and the method returns quietly.
            if (docPatchedContent.getDocumentId().getEntityId().equals(edmSending.getEdmEntityId())) {
                fdAttachmentPatchedContent = docPatchedContent;
            }
        }
        // Add Outgoing FormalizedDocument as a new version to the corresponding attachment
        if (fdAttachmentPatchedContent != null) {
            // The new version must exist before the signature details are written, because the
            // details point to this attachment together with the PatchedContentId that is sent
            // back to Diadoc at signing.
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

        // A sending in any state other than preparation never counts as prepared. With no sending
        // at all, only the stored signature details are checked.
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
        // Without a certificate, preparation is refused unless test signer data is enabled. In
        // that case the thumbprint may be null, because the test signer does not use it.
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
        // The request is addressed to the package sending's box, and all child drafts are sent in
        // this single request.
        prepareDocumentsToSignRequestBuilder.setBoxId(packageSending.getBoxId());

        // Only child cards that are formalized documents are added as drafts. Other documents in
        // the package are left out of the request, although the request is still sent for the
        // whole box.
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
        // The draft is identified to Diadoc by the sending's entity id and message id, so both
        // must already be set from draft creation.
        DocumentIdProtos.DocumentId documentId = DocumentIdProtos.DocumentId.newBuilder().setEntityId(edmSending.getEdmEntityId())
                .setMessageId(edmSending.getEdmMessageId()).build();
        DiadocMessage_PostApiProtos.DraftDocumentToPatch.Builder draftToPatchBuilder = DiadocMessage_PostApiProtos.DraftDocumentToPatch.newBuilder();
        draftToPatchBuilder.setDocumentId(documentId).addExtendedSigner(getOutgoingDocumentExtendedSigner(signerUser,
                edmSending, certificateThumbprint));

        return draftToPatchBuilder.build();
    }

    protected ExtendedSignerProtos.ExtendedSigner getOutgoingDocumentExtendedSigner(TsUser signerUser, EdmSending sending, String certificateThumbprint) throws IOException {
        // Test mode skips loading the document and returns fixed signer details with the
        // InformationCreatorEmployee status.
        if (useTestSignerData()) {
            return createTestSignerDetails(ExtendedSignerProtos.SignerStatus.InformationCreatorEmployee);
        } else {
            // The document is read from the operator's box rather than from the sending's box id.
            // Its version string decides which signer form is used.
            DocumentProtos.Document document = loadDocument(sending);
            String version = document.getVersion();
            ExtendedSignerProtos.ExtendedSigner.Builder extendedSignerBuilder = ExtendedSignerProtos.ExtendedSigner.newBuilder();
            // For document versions whose name starts with "rezru" or "tovtorg", the signer is
            // described by full signer details loaded for the UtdSeller title, with the signer
            // powers remapped below; every other version gets only the certificate thumbprint.
            if (version.startsWith("rezru") || version.startsWith("tovtorg")) {
                ExtendedSignerProtos.ExtendedSignerDetails signerDetails = loadExtendedSignerDetails(signerUser, ExtendedSignerProtos.DocumentTitleType.UtdSeller);
                ExtendedSignerProtos.ExtendedSignerDetails.Builder newDetailsBuilder = ExtendedSignerProtos.ExtendedSignerDetails.newBuilder(signerDetails);
                // The loaded powers are combined values. For this title each is narrowed to the
                // single matching operation power: MadeAndResponsibleForOperationAndSignedInvoice
                // becomes PersonMadeOperation, MadeOperationAndSignedInvoice becomes
                // MadeAndSignOperation, and ResponsibleForOperationAndSignerForInvoice becomes
                // PersonDocumentedOperation. Any other value is copied through unchanged.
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

    protected DocumentProtos.Document loadDocument(EdmSending sending) throws IOException {
        return diadocApi.GetDocument(operatorEdm.getBoxId(), sending.getEdmMessageId(), sending.getEdmEntityId());
    }

    public OrganizationProtos.Organization getCurrentBoxOrganization() throws IOException {
        // When no organization is cached, the box is fetched from Diadoc each time and the result
        // is not stored.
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
            // The card and signer are reloaded inside this transaction so that lazy references
            // such as the EDM sending can be read. A missing entity or a missing sending returns
            // null without generating anything.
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
        // Null content creates nothing and returns null. The descriptor is persisted before the
        // bytes are saved, so the file storage receives a descriptor that already has an id.
        if (content != null) {
            FileDescriptor fd = metadata.create(FileDescriptor.class);
            fd.setName(name);
            fd.setCreateDate(timeSource.currentTimestamp());
            fd.setExtension(BUYER_TITLE_ATTACHMENT_EXT);
            // The size is taken from the byte length. For example, 2048 bytes of content give a
            // size of 2048.
            fd.setSize((long) content.length);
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
            // The two boolean flags are passed straight to the integration API. Through that API,
            // an existing buyer title attachment can receive a new version instead of a new
            // attachment being created.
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
            // The creation date comes from the integration data, not from the current time, so it
            // shows when the counterparty created the file.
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

            // The signatures are copied onto the attachment from the integration's signature info.
            // The sign flag is then cleared, so the attachment is not marked as signed within the
            // system.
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
        // Old signatures are used only if they are not blank. New signature info is appended to
        // them, or they are kept unchanged when there is no new info. With neither, the
        // attachment's signatures are left as they are.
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
        // The generator is chosen per card, so the title format follows that card's own generator.
        BuyerTitleGenerator buyerTitleGenerator = getBuyerTitleGenerator(card);
        return buyerTitleGenerator.generateBuyerTitle(edmSending, acceptanceData, signerUser);
    }

}
