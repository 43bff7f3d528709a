package com.telsaria.thesis.core.legaldocintegration.diadoc;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.DocumentZipResult;
import Diadoc.Api.GeneratedFile;
import Diadoc.Api.Proto.AsyncMethodResultProtos;
import Diadoc.Api.Proto.CloudSignProtos;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.Invoicing.SignatureRejectionInfoProtos;
import Diadoc.Api.Proto.Invoicing.SignerProtos;
import Diadoc.Api.Proto.Invoicing.Signers.ExtendedSignerProtos;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.AttachmentWorker;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.LegalDocApi;
import com.telsaria.thesis.core.legaldocintegration.LegalDocException;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.BuyerTitleGenerator;
import com.telsaria.thesis.utils.GetTx;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;
import javax.inject.Inject;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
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


    /**
     * Picks the buyer-title generator prototype by the account doc's kind id, passing this API and
     * its operator. Any other card type or doc kind throws IllegalArgumentException.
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

    @Override
    public FileDescriptor generateSignatureRejectionFile(TsCard card, String comment, TsUser signerUser) {
        final EdmSending sending = card.getEdmSending();
        if (sending == null)
            return null;

        // A user without a usable certificate thumbprint cannot sign, so no file is produced and
        // null is returned, just as when the card has no sending.
        final String emdCertificateThumbprint = getCertificateThumbprint(signerUser);
        if (StringUtils.isBlank(emdCertificateThumbprint))
            return null;

        final SignerProtos.Signer signerData = SignerProtos.Signer.newBuilder().setSignerCertificateThumbprint(emdCertificateThumbprint).build();
        final SignatureRejectionInfoProtos.SignatureRejectionInfo signatureRejectionInfo = SignatureRejectionInfoProtos.SignatureRejectionInfo.newBuilder().setErrorMessage(comment).setSigner(signerData).build();

        // Any failure while generating or storing the file is logged and turned into null, so
        // callers must check for null rather than catch exceptions.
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
        // Both heads are looked up before anything is added. The print-form lookup happens before
        // the new formalized-doc version exists, and a missing head of either type leads to a
        // NullPointerException in addNewAttachmentVersion.
        final CardAttachment lastFdAttachment = getLastFormalizedDocumentAttachmentVersion(card);
        final CardAttachment lastPrintFormAttachment = getLastPrintFormAttachmentVersion(card);

        final CardAttachment newFdAttachment = addNewAttachmentVersionWithSameName(card, lastFdAttachment, newFormalizedDocContent);
        // addNewAttachmentVersionWithSameName sets the default type, so the formalized-doc type is
        // restored here. Without it, later lookups by type would not find the new version.
        newFdAttachment.setAttachType(attachmentWorker.loadAttachmentTypeByCode("AttachmentType.outgoingFD"));

        // The print form is rebuilt from the new formalized content, so the two heads always
        // describe the same document.
        final byte[] printFormContent = createPrintFormByDocumentFileContent(newFormalizedDocContent, legalDocIntegrationApi.getPrintFormDocumentTypeForCard(card));
        final CardAttachment newPrintForm = addNewAttachmentVersionWithSameName(card, lastPrintFormAttachment, printFormContent);
        newPrintForm.setAttachType(attachmentWorker.loadAttachmentTypeByCode("AttachmentType.FDPrintForm"));


        return newFdAttachment;
    }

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
        final FileDescriptor sfWithSigner = metadata.create(FileDescriptor.class);
        sfWithSigner.setName(lastAttachmentVersion.getFile().getName());
        sfWithSigner.setCreateDate(createDate != null ? createDate : timeSource.currentTimestamp());
        sfWithSigner.setExtension(lastAttachmentVersion.getFile().getExtension());
        // With null content the new file copies the previous file's size and, below, its bytes, so
        // the result is an identical copy under a new descriptor.
        if (newAttachmentContent != null)
            sfWithSigner.setSize((long) newAttachmentContent.length);
        else
            sfWithSigner.setSize(lastAttachmentVersion.getFile().getSize());
        // The descriptor is persisted before the bytes are saved. Both run through the current
        // entity manager, so the caller must have an active transaction.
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
        // With no explicit name the attachment takes the file name cut at its last dot, so
        // "act.xml" becomes "act". A name without a dot is kept whole.
        newAttachment.setName(attachmentName != null ? attachmentName : StringUtils.substringBeforeLast(sfWithSigner.getName(), "."));
        // When defaultAttachType is true, attachmentType is ignored and the default type is used.
        // Only when it is false does a null attachmentType fall back to the previous head's type.
        newAttachment.setAttachType(defaultAttachType ? AppBeans.get(AttachmentWorker.class).getDefaultAttachmentType() :
                (attachmentType != null ? attachmentType : lastAttachmentVersion.getAttachType()));
        // The version number grows by one from the previous head, for example 3 becomes 4. Old
        // versions are never renumbered.
        newAttachment.setVersionNum(lastAttachmentVersion.getVersionNum() + 1);
        newAttachment.setSign(sign);
        em().persist(newAttachment);

        // Every older version that pointed at the previous head is re-pointed to the new
        // attachment and unsigned, so the chain stays flat: all old versions reference the single
        // current head, whose versionOf is null.
        for (CardAttachment attachment: card.getAttachments()) {
            if (attachment.getVersionOf() != null && attachment.getVersionOf().equals(lastAttachmentVersion)) {
                attachment.setVersionOf(newAttachment);
                ((ThesisCardAttachment) attachment).setSign(false);
            }
        }
        // The previous head is demoted only after the new attachment is persisted. From here on
        // getLastAttachmentVersionWithType finds the new one, because it looks only for entries
        // with no versionOf.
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
     * Returns the first head attachment (versionOf is null) with the given type code, or null when
     * there is none. Every attachment must have a type, or getCode throws.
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
     * Removes every attachment of the type, including old versions, from both the card collection
     * and the entity manager. Returns how many were removed, or 0 for a null card or one without
     * attachments.
     */
    protected int removeGeneratedAttachmentsByType(Card card, String typeCode) {
        if (card == null || CollectionUtils.isEmpty(card.getAttachments()))
            return 0;

        final List<CardAttachment> removedAttachments = new ArrayList<>();
        for (CardAttachment attachment : card.getAttachments()) {
            if (typeCode.equals(attachment.getAttachType().getCode()))
                removedAttachments.add(attachment);
        }
        // The matches are collected first and removed afterwards, so the collection is not changed
        // while it is being iterated.
        card.getAttachments().removeAll(removedAttachments);
        for (CardAttachment attachment : removedAttachments) {
            em().remove(attachment);
        }
        return removedAttachments.size();
    }

    @Nullable
    protected CardAttachment getLastOutgoingDocumentAttachmentVersion(Card card) {
        if (card == null || CollectionUtils.isEmpty(card.getAttachments()))
            return null;

        final EdmSignatureDetails edmSignatureDetails = legalDocIntegrationApi.loadEdmSignatureDetails(card);
        if (edmSignatureDetails != null && edmSignatureDetails.getAttachment() != null) {
            for (CardAttachment attachment : card.getAttachments()) {
                // Only a head attachment whose id matches the one stored in the signature details
                // counts. If that attachment has since become an old version, the result is null.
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

    @Override
    public boolean userCanSignFormalizedDocuments(User user, boolean buyer, EdmDocumentFormat edmDocumentFormat) {
        // When the test-signer property is on, every user is allowed to sign and the Diadoc call
        // is skipped.
        if (useTestSignerData())
            return true;

        final Transaction tx = persistence.getTransaction();
        try {
            // The user is reloaded inside this transaction, and the reloaded entity is cast to
            // TsUser below.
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

    @Override
    public boolean userCanSignFormalizedDocuments(User user, boolean buyer, Collection<EdmDocumentFormat> edmDocumentFormatSet) {
        if (useTestSignerData())
            return true;

        final Transaction tx = persistence.getTransaction();
        try {
            user = em().find(User.class, user.getId(), "_minimal");
            // Several formats can map to the same title type, so a set is used and Diadoc is asked
            // only once per title type.
            final HashSet<ExtendedSignerProtos.DocumentTitleType> documentTitleTypes = new HashSet<>();
            for (EdmDocumentFormat edmDocumentFormat : edmDocumentFormatSet) {
                documentTitleTypes.add(DiadocTools.getDocumentTitleType(edmDocumentFormat, buyer));
            }
            for (ExtendedSignerProtos.DocumentTitleType documentTitleType : documentTitleTypes) {
                if (loadExtendedSignerDetails((TsUser) user, documentTitleType) == null)
                    return false;
            }

            // An empty format collection yields false, not a vacuous true.
            return documentTitleTypes.size() > 0;
        } catch (Exception e) {
            log.error("Error while retrieving formalized documents signer permissions", e);
            return false;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns null when the user has no thumbprint. Otherwise Diadoc is asked for the signer
     * details for this box and title type.
     */
    public ExtendedSignerProtos.ExtendedSignerDetails loadExtendedSignerDetails(TsUser user, ExtendedSignerProtos.DocumentTitleType documentTitleType) throws IOException {
        final String certificateThumbprint = getCertificateThumbprint(user);
        if (StringUtils.isBlank(certificateThumbprint))
            return null;

        // remove all whitespaces from certificate thumbprint
        return diadocApi.GetExtendedSignerDetails(operatorEdm.getBoxId(), certificateThumbprint.replaceAll("\\s+",""), documentTitleType);
    }

    public String getCertificateThumbprint(TsUser user) {
        if (user == null)
            return null;

        // Only the first employee of the reloaded user is used. A deleted employee, or a user
        // without employees, gives a null thumbprint.
        final TsUser reloadedUser = GetTx.find(TsUser.class, user.getId(), "tsUserWithEmployee");
        final Employee employee = reloadedUser.getEmployees() == null ? null : Iterables.getFirst(reloadedUser.getEmployees(), null);
        return employee != null && !employee.isDeleted() ? employee.getEmdCertificateThumbprint() : null;
    }

    public void autoSignReceipts() {
        GetTx.run(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {
                try {
                    // Receipts are signed in batches. Each next call passes the batch key from the
                    // previous result, and the loop stops once a batch reports zero signed
                    // receipts. Each wait is limited to 60000 ms.
                    AsyncMethodResultProtos.AsyncMethodResult result = diadocApi.AutoSignReceipts(operatorEdm.getBoxId(), null, null);
                    //необходимо подписать квитанции в цикле, каждый раз запрашивая у диадока кол-во подписанных квитанций.
                    CloudSignProtos.AutosignReceiptsResult autosignReceiptsResult = diadocApi.WaitAutosignReceiptsResult(result.getTaskId(), 60000); //1 мин
                    while (autosignReceiptsResult.getSignedReceiptsCount() > 0) {
                        result = diadocApi.AutoSignReceipts(operatorEdm.getBoxId(), null, autosignReceiptsResult.getNextBatchKey());
                        autosignReceiptsResult = diadocApi.WaitAutosignReceiptsResult(result.getTaskId(), 60000); //1 мин
                    }
                } catch (Exception e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                    // The error is logged and rethrown as LegalDocException, so GetTx.run does not
                    // complete normally.
                    throw new LegalDocException(e);
                }
            }
        });
    }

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
                    // Diadoc asks for a retry after getRetryAfter seconds, for example 5 gives a
                    // 5000 ms sleep. The request is repeated until that value is 0 or the result
                    // is null.
                    while (documentZipResult != null && documentZipResult.getRetryAfter() != 0) {
                        Thread.sleep(documentZipResult.getRetryAfter() * 1000);
                        documentZipResult = diadocApi.GenerateDocumentZip(boxId, messageId, documentId, fullDocflow);
                    }
                    // The zip itself is fetched from the shelf by the file name in the result.
                    // Without content, null is returned and only a warning is logged.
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

    @Override
    public boolean isDocumentAlreadySigned(EdmSending edmSending) {
        try {
            final DocumentProtos.Document document = loadDocument(edmSending);
            if (document == null)
                return false;
            // Both a valid and an invalid recipient signature count as already signed. A missing
            // document or a failed lookup gives false.
            final DocumentProtos.RecipientResponseStatus recipientResponseStatus = document.getRecipientResponseStatus();
            return recipientResponseStatus.equals(DocumentProtos.RecipientResponseStatus.InvalidRecipientSignature) ||
                    recipientResponseStatus.equals(DocumentProtos.RecipientResponseStatus.WithRecipientSignature);
        } catch (Exception e) {
            log.error("Document signature check failed");
            log.error(ExceptionUtils.getStackTrace(e));
            return false;
        }
    }

    public boolean useTestSignerData() {
        // The property is parsed with Boolean.valueOf, so only "true" in any letter case turns
        // test mode on. A missing value gives false.
        return Boolean.valueOf(AppContext.getProperty("thesis.diadoc.useTestSignerDetails"));
    }

    /**
     * Builds fixed signer details for test mode, bound to this operator's box. Only the signer
     * status changes between calls.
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
