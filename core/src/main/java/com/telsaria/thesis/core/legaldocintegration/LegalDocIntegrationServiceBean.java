/*
 * Exposes the legal document integration operations as a named service by forwarding each call to
 * the injected LegalDocIntegrationApi and returning its result unchanged. The bean keeps no state
 * beyond that reference, so validation, persistence and error handling all come from the api. Only
 * the two incoming-signer permission checks do extra work: they first resolve the operator record
 * from a mailbox id, then pass it to the api's check.
 */
package com.telsaria.thesis.core.legaldocintegration;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.stereotype.Service;

/**
 * The bean is registered under this name, which is how callers look the service up; renaming it
 * breaks every lookup by that string.
 */
@Service("thesis_LegalDocIntegrationService")
public class LegalDocIntegrationServiceBean implements LegalDocIntegrationService {

    /**
     * Single delegate for every method below; if it is not injected, each call fails with a
     * NullPointerException.
     */
    @Inject
    protected LegalDocIntegrationApi legalDocIntegrationApi;

    @Override
    public SubscriberEdm loadEdmSubscriber(Card card) {
        return legalDocIntegrationApi.loadEdmSubscriber(card);
    }

    @Override
    public void updateEdmSending(EdmSending edmSending) {
        legalDocIntegrationApi.updateEdmSending(edmSending);
    }

    @Override
    public void fillEdmReceivingMethod(Card outDoc) {
        legalDocIntegrationApi.fillEdmReceivingMethod(outDoc);
    }

    @Override
    public void clearEdmSendingInfos(Card doc) {
        legalDocIntegrationApi.clearEdmSendingInfos(doc);
    }

    @Override
    public boolean checkOutgoingFormalizedDocumentSignerPermission(OperatorEdm operatorEdm,
                                                                   User signer,
                                                                   EdmDocumentFormat documentFormat) {
        return legalDocIntegrationApi.checkOutgoingFormalizedDocumentSignerPermission(operatorEdm, signer, documentFormat);
    }

    @Override
    public boolean checkOutgoingFormalizedDocumentsSignerPermission(OperatorEdm operatorEdm,
                                                                    User signer,
                                                                    Collection<EdmDocumentFormat> documentFormats) {
        return legalDocIntegrationApi.checkOutgoingFormalizedDocumentsSignerPermission(operatorEdm, signer, documentFormats);
    }

    /**
     * Incoming documents identify their operator only by box id, so the operator record has to be
     * loaded before the permission check can run.
     */
    @Override
    public boolean checkIncomingFormalizedDocumentSignerPermission(String boxId,
                                                                   User signer,
                                                                   EdmDocumentFormat documentFormat) {
        // The lookup result is passed on without a check, so whatever the api returns for an
        // unknown box id reaches the permission check as is.
        OperatorEdm operatorEdm = legalDocIntegrationApi.loadOperatorEdmByBoxId(boxId);

        return legalDocIntegrationApi.checkIncomingFormalizedDocumentSignerPermission(operatorEdm,
                signer, documentFormat);
    }

    @Override
    public boolean checkIncomingFormalizedDocumentsSignerPermission(String boxId,
                                                                    User signer,
                                                                    Collection<EdmDocumentFormat> documentFormats) {
        // Same two-step lookup as the single-format check above, but for a collection of formats
        // at once.
        OperatorEdm operatorEdm = legalDocIntegrationApi.loadOperatorEdmByBoxId(boxId);

        return legalDocIntegrationApi.checkIncomingFormalizedDocumentsSignerPermission(operatorEdm, signer, documentFormats);
    }

    @Override
    public void prepareFormalizedDocumentToSign(SubscriberEdm subscriberEdm, Card doc, User signer) {
        legalDocIntegrationApi.prepareFormalizedDocumentToSign(subscriberEdm, doc, signer);
    }

    /**
     * The parameter order here differs from the api call below, which takes the package first and
     * the subscriber last; keep the mapping when editing either signature.
     */
    @Override
    public void preparePackageDocWithFormalizedDocumentsToSign(SubscriberEdm subscriberEdm, PackageDoc packageDoc, User signer) {
        legalDocIntegrationApi.preparePackageDocWithFormalizedDocumentsToSign(packageDoc, signer, subscriberEdm);
    }

    @Override
    public CardAttachment generateBuyerTitle(TsCard buyerCard, AcceptanceData acceptanceData, TsUser signer) {
        return legalDocIntegrationApi.generateBuyerTitle(buyerCard, acceptanceData, signer);
    }

    @Override
    public CardAttachment generateAndUpdateBuyerTitle(TsCard buyerCard, AcceptanceData acceptanceData, TsUser bookkeeper) {
        return legalDocIntegrationApi.generateAndUpdateBuyerTitle(buyerCard, acceptanceData, bookkeeper);
    }

    @Override
    public FileDescriptor generateSignatureRejectionFile(TsCard card, String message, TsUser bookkeeper) {
        return legalDocIntegrationApi.generateSignatureRejectionFile(card, message, bookkeeper);
    }

    @Override
    public EdmSignatureDetails loadEdmSignatureDetails(Card doc) {
        return legalDocIntegrationApi.loadEdmSignatureDetails(doc);
    }

    @Override
    public List<EdmSignatureDetails> loadEdmSignatureDetailsList(List<? extends Card> cards) {
        return legalDocIntegrationApi.loadEdmSignatureDetailsList(cards);
    }

    /**
     * Overload that also hands a view name through, which lets the api choose how much of each
     * signature record to load.
     */
    @Override
    public List<EdmSignatureDetails> loadEdmSignatureDetailsList(List<? extends Card> cards, String buyerSignatureView) {
        return legalDocIntegrationApi.loadEdmSignatureDetailsList(cards, buyerSignatureView);
    }

    /**
     * Creates the record or updates the existing one, depending on what the api finds for the
     * document and attachment; the signature content id and comment are stored as given.
     */
    @Override
    public void createOrUpdateEdmSignatureDetails(TsCard doc, CardAttachment cardAttachment,
                                                  User signSrc, String signContentId, String comment) {
        legalDocIntegrationApi.createOrUpdateEdmSignatureDetails(doc, cardAttachment, signSrc, signContentId, comment);
    }

    @Override
    public boolean isResponseSignatureRequiredAvailable(Card doc) {
        return legalDocIntegrationApi.isResponseSignatureRequiredAvailable(doc);
    }

    @Override
    public boolean getDefaultResponseSignatureRequiredValue(Card doc) {
        return legalDocIntegrationApi.getDefaultResponseSignatureRequiredValue(doc);
    }

    /**
     * List overload: one default value is computed for the whole set of cards rather than one per
     * card.
     */
    @Override
    public boolean getDefaultResponseSignatureRequiredValue(List<? extends Card> cards) {
        return legalDocIntegrationApi.getDefaultResponseSignatureRequiredValue(cards);
    }

    @Override
    public boolean checkFormalizedDocumentContractor(AccountDoc memberAccountDoc, FileDescriptor fileDescriptor) {
        return legalDocIntegrationApi.checkFormalizedDocumentContractor(memberAccountDoc, fileDescriptor);
    }

    @Override
    public List<SubscriberEdm> checkEdmSubscribers(OperatorEdm operatorEdm) {
        return legalDocIntegrationApi.checkEdmSubscribers(operatorEdm);
    }

    @Override
    public boolean isCreateDocumentZipAvailable(Card card) {
        return legalDocIntegrationApi.isCreateDocumentZipAvailable(card);
    }

    /**
     * The archive comes back as raw bytes, so the whole zip is held in memory; callers can check
     * isCreateDocumentZipAvailable first.
     */
    @Override
    public byte[] createDocumentZip(Card card) {
        return legalDocIntegrationApi.createDocumentZip(card);
    }

    @Override
    public boolean cardHasFormalizedDocuments(Card card) {
        return legalDocIntegrationApi.cardHasFormalizedDocuments(card);
    }

    @Override
    public boolean isDocumentAlreadySigned(Card card) {
        return legalDocIntegrationApi.isDocumentAlreadySigned(card);
    }

    /**
     * Result object rather than a boolean, so a failed connection can report details instead of
     * throwing.
     */
    @Override
    public ConnectionToLdiServiceResult tryConnectionToLdiService(OperatorEdm operatorEdm) {
        return legalDocIntegrationApi.tryConnectionToLdiService(operatorEdm);
    }

    /**
     * Validation outcome is returned as a String rather than thrown; its exact meaning, such as a
     * message or null, is defined by the api.
     */
    @Override
    public String validateNonformalizedCardToSending(Card card) {
        return legalDocIntegrationApi.validateNonformalizedCardToSending(card);
    }

    /**
     * May return null when the card has no acceptance data, so callers must check before use.
     */
    @Nullable
    @Override
    public AcceptanceData loadCardAcceptanceData(Card card) {
        return legalDocIntegrationApi.loadCardAcceptanceData(card);
    }

    /**
     * The autoPersist flag is passed through unchanged; with false, saving the returned attachment
     * is left to the caller.
     */
    @Override
    public CardAttachment createOrUpdateSignatureRejectionAttachment(Card doc, FileDescriptor signatureRejectionFD, boolean autoPersist) {
        return legalDocIntegrationApi.createOrUpdateSignatureRejectionAttachment(doc, signatureRejectionFD, autoPersist);
    }

    @Override
    public EdmDocumentFormat getEdmDocumentFormat(Card doc) {
        return legalDocIntegrationApi.getEdmDocumentFormat(doc);
    }

    /**
     * Map keyed by UUID, one entry per item the api finds in the card's sending data.
     */
    @Override
    public Map<UUID, EdmDocumentFormat> getEdmDocumentFormatFromEdmSending(Card card) {
        return legalDocIntegrationApi.getEdmDocumentFormatFromEdmSending(card);
    }

    /**
     * Both keys and values are UUIDs, so callers must load the related entities themselves.
     */
    @Override
    public Map<UUID, UUID> getIncomingEdmAttachmentFromEdmSending(Card card) {
        return legalDocIntegrationApi.getIncomingEdmAttachmentFromEdmSending(card);
    }

    /**
     * Nullable: a document that was never sent has no sending record.
     */
    @Nullable
    @Override
    public EdmSending loadEdmSending(Card doc) {
        return legalDocIntegrationApi.loadEdmSending(doc);
    }

    /**
     * The api decides what is deleted; this bean adds no precondition or permission check before
     * the call.
     */
    @Override
    public void deleteDraftUnsafe(Card card) {
        legalDocIntegrationApi.deleteDraftUnsafe(card);
    }

    /**
     * Lets callers skip repeating the preparation for a signer who already has the document
     * prepared.
     */
    @Override
    public boolean isDocumentAlreadyPreparedForTheSigner(Card document, User signer) {
        return legalDocIntegrationApi.isDocumentAlreadyPreparedForTheSigner(document, signer);
    }

    @Override
    public boolean isPackageDocAlreadyPreparedForTheSigner(Card packageDoc, User signer) {
        return legalDocIntegrationApi.isPackageDocAlreadyPreparedForTheSigner(packageDoc, signer);
    }
}
