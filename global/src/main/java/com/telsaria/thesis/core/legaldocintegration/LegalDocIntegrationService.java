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

/**
 * Core service for electronic document exchange: sending info, signer permission checks, buyer
 * titles and signature details.
 */
public interface LegalDocIntegrationService {

    /**
     * Bean name; unlike the other services it keeps a capital L, so lookups must use it exactly as
     * written.
     */
    String NAME = "thesis_LegalDocIntegrationService";

    SubscriberEdm loadEdmSubscriber(Card card);

    void updateEdmSending(EdmSending edmSending);

    void fillEdmReceivingMethod(Card card);

    void clearEdmSendingInfos(Card card);


    /**
     * Checks formalized document signer permission based on OperatorEdm.
     *
     * @param operatorEdm    EDM-operator
     * @param user           formalized document Signer
     * @param edmFormatCheck EDM-format
     * @return true, if signer exists in given subscriber
     */
    boolean checkOutgoingFormalizedDocumentSignerPermission(OperatorEdm operatorEdm,
                                                            User user,
                                                            EdmDocumentFormat edmFormatCheck);

    /**
     * Checks formalized document signer permission using all OperatorsEdm, which
     * user has access to.
     *
     * @param orgCheckAccess Org user has Access to check
     * @param user           formalized document Signer
     * @param edmFormatCheck EDM-format
     * @return true, if signer exists in given subscriber
     */
    boolean checkOutgoingFormalizedDocumentsSignerPermission(OperatorEdm orgCheckAccess,
                                                             User user,
                                                             Collection<EdmDocumentFormat> edmFormatCheck);

    /**
     * Checks formalized document signer permission based on thumbprint.
     *
     * @param thumbprint     subscribers thumbprint
     * @param user           formalized document Signer
     * @param edmFormatCheck EDM-format
     * @return true, if signer exists in given subscriber
     */
    boolean checkIncomingFormalizedDocumentSignerPermission(String thumbprint,
                                                            User user,
                                                            EdmDocumentFormat edmFormatCheck);

    /**
     * Checks formalized document signer permission using all OperatorsEdm, which
     * user has access to.
     *
     * @param user           formalized document Signer
     * @param thumbprint     subscribers thumbprint
     * @param edmFormatCheck EDM-format
     * @return true, if signer exists in given subscriber
     */
    boolean checkIncomingFormalizedDocumentsSignerPermission(String thumbprint,
                                                             User user,
                                                             Collection<EdmDocumentFormat> edmFormatCheck);

    /**
     * Both prepare methods take the signing user explicitly instead of reading the current
     * session.
     */
    void prepareFormalizedDocumentToSign(SubscriberEdm subscriberEdm, Card card, User currentUser);

    void preparePackageDocWithFormalizedDocumentsToSign(SubscriberEdm subscriberEdm, PackageDoc packageDoc, User currentUser);

    CardAttachment generateBuyerTitle(TsCard tsCard, AcceptanceData acceptanceData, TsUser initiator);

    /**
     * Differs from generateBuyerTitle by also updating the stored title, per its name.
     */
    CardAttachment generateAndUpdateBuyerTitle(TsCard tsCard, AcceptanceData acceptanceData, TsUser initiator);

    FileDescriptor generateSignatureRejectionFile(TsCard tsCard, String rejectComment, TsUser initiator);

    EdmSignatureDetails loadEdmSignatureDetails(Card card);

    List<EdmSignatureDetails> loadEdmSignatureDetailsList(List<? extends Card> cardList);

    /**
     * viewName selects which view the signature details are loaded with; the shorter overload
     * leaves that choice to the service.
     */
    List<EdmSignatureDetails> loadEdmSignatureDetailsList(List<? extends Card> cardList, String viewName);

    void createOrUpdateEdmSignatureDetails(TsCard card, CardAttachment cardAttachment,
                                           User currentUser, String certificate, String signature);

    boolean isResponseSignatureRequiredAvailable(Card card);

    boolean getDefaultResponseSignatureRequiredValue(Card card);

    /**
     * List overload yields one default for the whole batch of cards.
     */
    boolean getDefaultResponseSignatureRequiredValue(List<? extends Card> cardList);

    boolean checkFormalizedDocumentContractor(AccountDoc accountDoc, FileDescriptor fileDescriptor);

    List<SubscriberEdm> checkEdmSubscribers(OperatorEdm operatorEdm);

    boolean isCreateDocumentZipAvailable(Card card);

    /**
     * Returns the archive as an in-memory byte array; isCreateDocumentZipAvailable is the matching
     * check.
     */
    byte[] createDocumentZip(Card card);

    boolean cardHasFormalizedDocuments(Card card);

    boolean isDocumentAlreadySigned(Card card);

    /**
     * Returns an enum rather than throwing, so callers can show the message key for the failure.
     */
    ConnectionToLdiServiceResult tryConnectionToLdiService(OperatorEdm operatorEdm);

    String validateNonformalizedCardToSending(Card card);

    AcceptanceData loadCardAcceptanceData(Card card);

    CardAttachment createOrUpdateSignatureRejectionAttachment(Card card, FileDescriptor fileDescriptor, boolean isZip);

    EdmDocumentFormat getEdmDocumentFormat(Card card);

    /**
     * Results are keyed by UUID; the keys are not described here, so check the implementation
     * before relying on them.
     */
    Map<UUID, EdmDocumentFormat> getEdmDocumentFormatFromEdmSending(Card card);

    Map<UUID, UUID> getIncomingEdmAttachmentFromEdmSending(Card card);

    /**
     * Returns null when the card has no sending record; callers must check.
     */
    @Nullable
    EdmSending loadEdmSending(Card card);

    /**
     * Name marks this as a delete without the usual safeguards; call with care.
     */
    void deleteDraftUnsafe(Card card);

    boolean isDocumentAlreadyPreparedForTheSigner(Card card, User signer);

    boolean isPackageDocAlreadyPreparedForTheSigner(Card packageCard, User signer);

}
