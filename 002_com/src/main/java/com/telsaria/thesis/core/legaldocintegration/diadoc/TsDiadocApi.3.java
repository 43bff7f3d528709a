package com.telsaria.thesis.core.legaldocintegration.diadoc;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.Proto.Docflow.AttachmentProtos;
import Diadoc.Api.Proto.Docflow.DocflowApiProtos;
import Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.TimeBasedFilterProtos;
import Diadoc.Api.Proto.TimestampProtos;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmDocumentEvent;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.DocLgiSigningStatus;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.LegalDocApi;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignatureInfo;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignedAttachmentInfo;
import com.telsaria.workflow.core.app.WfWorkerAPI;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.codec.DecoderException;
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

	protected final DiadocApi diadocApi;

	protected OperatorEdm operatorEdm;

	@Inject
	protected Metadata metadata;

	@Inject
	protected LegalDocIntegrationApi legalDocIntegrationApi;

	@Inject
	protected Persistence persistence;

	@Inject
	protected WfWorkerAPI wfWorkerAPI;

    protected void copyAcceptanceDataToDocs(AcceptanceData acceptanceData, Map<UUID, EdmDocumentFormat> edmDocumentFormats, Collection<? extends Doc> childDocs) {
        // A null acceptanceData leaves every document untouched.
        if (acceptanceData != null) {
            // Only formalized documents that need a response signature receive acceptance data;
            // others are skipped.
            List<Doc> docs = getResponseSignatureRequiredDocuments(getFormalizedDocuments(edmDocumentFormats, childDocs));
            for (Doc doc : docs) {
                AcceptanceData docAcceptanceData = legalDocIntegrationApi.loadCardAcceptanceData(doc);
                // Each document keeps at most one acceptance data record: the existing one is
                // overwritten and merged, otherwise a new one is persisted.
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

    protected boolean processPreparationRequiredFormalizedDocument(AcceptanceData acceptanceData, Doc doc, CardRole signerCardRole) {
        if (doc.getEdmSending().getResponseSignatureRequired()) {
            CardAttachment attachment;
            // An exception, or a null attachment turned into one, is logged with the card id and
            // rethrown, so the method never returns false in practice.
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
        // Documents that need no response signature need no buyer title and always count as
        // prepared.
        return true;
    }

    protected List<Doc> getFormalizedDocuments(Map<UUID, EdmDocumentFormat> edmDocumentFormats, Collection<? extends Doc> docs) {
        List<Doc> resList = new ArrayList<>(docs.size());
        for (Doc doc : docs) {
            // Documents with no entry in edmDocumentFormats are left out, as are NON_FORMALIZED
            // ones.
            EdmDocumentFormat format = edmDocumentFormats.get(doc.getId());
            if (format != null) {
                if (!EdmDocumentFormat.NON_FORMALIZED.equals(format)) {
                    resList.add(doc);
                }
            }
        }
        return resList;
    }

    protected boolean isFormalizedDocument(Card doc) {
        boolean result = !EdmDocumentFormat.NON_FORMALIZED.equals(legalDocIntegrationApi.getEdmDocumentFormat(doc));
        return result;
    }


    /**
     * Фильтр документов, для которых требуется подпись ответного документа.
     */
    protected List<Doc> getResponseSignatureRequiredDocuments(Collection<? extends Doc> docs) {
        List<Doc> resList = new ArrayList<>(docs.size());
        for (Doc doc : docs) {
            if (doc.getEdmSending().getResponseSignatureRequired()) {
                resList.add(doc);
            }
        }
        return resList;
    }

	protected void processWaitingToSendDocuments() throws IOException {
		List<EdmSending> edmSendings = Lists.newArrayList(
				loadEdmSendings(EdmState.OUTBOUND_SENDING_STATE_CHECK, Arrays.asList(EdmSendingType.DOCUMENT, EdmSendingType.PACKAGE))
		);

		// All sendings share one transaction, so an IOException from any one of them rolls back
		// the state changes of every sending processed before it.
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
		// Only cards at one of these process states are touched; other sendings in the check state
		// are skipped silently.
		if (isCardInOneOfEdmSendingStates(card, "WaitingEdmSending", "EdmSendingRetry")) {
			DocumentProtos.Document document = loadDocument(edmSending);
			// A null document means it is not available yet; no signal is sent, so the sending is
			// retried on the next pass.
			if (document != null) {
				DocumentProtos.SenderSignatureStatus senderSignatureStatus = document.getSenderSignatureStatus();
				// Any sender signature status other than checked-and-invalid, including not yet
				// checked, is treated as successfully sent.
				if (senderSignatureStatus.equals(DocumentProtos.SenderSignatureStatus.SenderSignatureCheckedAndInvalid)) {
					signalExecution(edmSending, "InvalidSenderSignature");
				} else {
					setProcessVariablesAfterDocumentIsSent(edmSending.getCard(), document);
					signalExecution(edmSending, "Ok");
				}
			}
		}
	}

	protected void processWaitingToSendPackageDoc(EdmSending edmSending) throws IOException {
		TsCard card = edmSending.getCard();
		if (isCardInOneOfEdmSendingStates(card, "WaitingEdmSending", "EdmSendingRetry")) {
			List<EdmSending> childEdmSendings = loadChildEdmSendings(edmSending);

			int invalidSignatureCount = 0;
			int deliveredCount = 0;

			boolean responseSignatureRequested = false;
			boolean needToSignConfirmation = false;
			boolean needToSignRecipientReceipt = false;
			// These maps only ever hold true for the document ids concerned; a document missing
			// from a map means false.
			Map<UUID, Boolean> responseSignatureRequestedDocInfo = new HashMap<>();
			Map<UUID, Boolean> needToSignConfirmationDocInfo = new HashMap<>();
			Map<UUID, Boolean> needToSignRecipientReceiptDocInfo = new HashMap<>();

			for (EdmSending childEdmSending : childEdmSendings) {
				Doc childDoc = (Doc) childEdmSending.getCard();
				// The child is reloaded so that a signing status written on an earlier pass, or
				// earlier in this transaction, is seen.
				childDoc = em().reload(childDoc, "_local");
				// A child flagged invalid on an earlier pass is not reloaded from the service, but
				// it is still counted so the totals stay complete across passes.
				if (!DocLgiSigningStatus.INVALID_SIGNATURE.equals(childDoc.getLgiSigningInStatus())) {
                    DocumentProtos.Document document = loadDocument(childEdmSending);
                    if (document != null) {
                        DocumentProtos.SenderSignatureStatus senderSignatureStatus = document.getSenderSignatureStatus();
                        if (senderSignatureStatus.equals(DocumentProtos.SenderSignatureStatus.SenderSignatureCheckedAndInvalid)) {
                            childEdmSending.setEdmState(EdmState.OUTBOUND_INVALID_SIGNATURE);
                            em().merge(childEdmSending);
                            childDoc.setLgiSigningInStatus(DocLgiSigningStatus.INVALID_SIGNATURE);
                            em().merge(childDoc);
                            invalidSignatureCount++;
                        } else {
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
			// The package is signalled only when every child was accounted for; if any child
			// document could not be loaded yet, nothing is signalled and the package is checked
			// again on a later pass.
			if (deliveredCount == childEdmSendings.size()) {
				// Children already marked INVALID_SIGNATURE count as both delivered and invalid,
				// so a package whose every child is invalid goes the InvalidSenderSignature way.
				if (deliveredCount == invalidSignatureCount) { // Ни одного валидного документа
					signalExecution(edmSending, "InvalidSenderSignature");
				} else {
					setProcessVariablesAfterDocumentIsSent(card, responseSignatureRequested, needToSignConfirmation, needToSignRecipientReceipt);
					setProcessVariablesAfterPackageDocDocumentIsSent(
							card, responseSignatureRequestedDocInfo, needToSignConfirmationDocInfo, needToSignRecipientReceiptDocInfo);
					signalExecution(edmSending, "Ok");
				}
			}
		}
	}

	protected void setProcessVariablesAfterDocumentIsSent(Card card, DocumentProtos.Document document) {
		boolean responseSignatureRequested = isResponseSignatureRequestedDocument(document);
		boolean needToSignConfirmation = isNeedToSignConfirmationDocument(document);
		boolean needToSignRecipientReceipt = isNeedToSignRecipientReceiptDocument(document);

		setProcessVariablesAfterDocumentIsSent(card, responseSignatureRequested, needToSignConfirmation, needToSignRecipientReceipt);
	}

	protected void setProcessVariablesAfterDocumentIsSent(Card card, boolean responseSignatureRequested, boolean needToSignConfirmation, boolean needToSignRecipientReceipt) {
		Map<String, Object> variables = Maps.newHashMap();
		variables.put("responseSignatureRequested", responseSignatureRequested);
		variables.put("needToSignConfirmation", needToSignConfirmation);
		variables.put("needToSignRecipientReceipt", needToSignRecipientReceipt);

		wfWorkerAPI.setProcessVariables(card, variables);
	}

	protected boolean isResponseSignatureRequestedDocument(DocumentProtos.Document document) {
		// A document with no recipient response status never requests a response signature;
		// NotAcceptable also means none is requested.
		return document.hasRecipientResponseStatus() &&
				!DocumentProtos.RecipientResponseStatus.RecipientResponseStatusNotAcceptable.equals(document.getRecipientResponseStatus());
	}

	protected boolean isNeedToSignConfirmationDocument(DocumentProtos.Document document) {
		return isOperatorConfirmationRequired(document);
	}

	protected boolean isNeedToSignRecipientReceiptDocument(DocumentProtos.Document document) {
		// Every level of the receipt metadata must be present, and the status must not be
		// NotAcceptable, for a recipient receipt signature to be needed.
		return document.hasRecipientReceiptMetadata() &&
				document.getRecipientReceiptMetadata().hasReceiptStatus() &&
				!DocumentProtos.GeneralReceiptStatus.GeneralReceiptStatusNotAcceptable.equals(document.getRecipientReceiptMetadata().getReceiptStatus());
	}

    private boolean isOperatorConfirmationRequired(DocumentProtos.Document document) {
        return document.hasConfirmationMetadata() &&
                document.getConfirmationMetadata().hasReceiptStatus() &&
                !DocumentProtos.GeneralReceiptStatus.GeneralReceiptStatusNotAcceptable.equals(document.getConfirmationMetadata().getReceiptStatus());
    }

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
		// An empty signer box id leaves signerBoxId null instead of converting an empty value.
		if (StringUtils.isNotEmpty(signature.getSignerBoxId())) {
			signerBoxId = DiadocTools.getUuidBoxId(signature.getSignerBoxId());
		}
		// Generated protobuf getters return a default instance rather than null, so these null
		// checks do not catch absent submessages.
		AttachmentProtos.Entity entity = signature.getEntity();
		if (entity == null)
			return null;
		TimestampProtos.Timestamp creationTimestamp = entity.getCreationTimestamp();
		Date creationDate = DiadocTools.csTimestampToDate(creationTimestamp);
		// The content is downloaded from the operator's own box using the message id and the
		// signature entity id.
		byte[] documentContent = diadocApi.GetEntityContent(operatorEdm.getBoxId(), edmMessageId, entity.getEntityId());

		SignatureInfo signatureInfo = new SignatureInfo(documentContent, creationDate, signerBoxId);
		return signatureInfo;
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
		// The signature is fetched only on request, which saves one more content download per
		// attachment.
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
		// An empty docflow result is an error, not a null return; null is returned only when the
		// attachment or signature itself is absent.
		if (documentWithDocflows.size() == 0) {
			// The ids are added to the message only when the sending is not null, though the lines
			// below still use it.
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

	protected List<EdmDocumentEvent> loadEdmDocumentEvents(String lastDocEventAfterIndexKeyField, String lastDocEventDateField) {
		// The stored index key takes priority over the stored date: a request is built from the
		// date only while no index key has been saved yet.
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
		} finally {
			tx.end();
		}

		// events is non-empty here, so the last element exists; with Ascending sort it is the
		// newest event, and its index key becomes the resume point for the next poll. The key
		// advances even when persisting failed above, so those events are not fetched again.
		ByteString lastIndexKey = events.get(events.size() - 1).getIndexKey();
		operatorEdm.setValue(lastDocEventAfterIndexKeyField, DiadocTools.encodeIndexKey(lastIndexKey));

		return edmDocumentEvents;
	}

	protected DocflowApiProtos.GetDocflowEventsRequest buildGetDocflowEventsRequest(@Nullable String docEventAfterIndexKey, Date docEventDate) throws DecoderException {
		ByteString docEventAfterIndexKeyBs = null;
		if (docEventAfterIndexKey != null)
			docEventAfterIndexKeyBs = DiadocTools.decodeIndexKey(docEventAfterIndexKey);
		return buildGetDocflowEventsRequest(docEventAfterIndexKeyBs, docEventDate);
	}

	protected DocflowApiProtos.GetDocflowEventsRequest buildGetDocflowEventsRequest(@Nullable ByteString docEventAfterIndexKey, Date docEventDate) {
		// Ascending order is required so that the last event of a batch is the most recent and its
		// index key can be used to resume.
		TimeBasedFilterProtos.TimeBasedFilter.Builder timeBasedFilterBuilder = TimeBasedFilterProtos.TimeBasedFilter.newBuilder()
				.setSortDirection(TimeBasedFilterProtos.SortDirection.Ascending);
		// The start timestamp is set only on the first poll, when no index key exists; once a key
		// is saved, paging continues from it via setAfterIndexKey instead.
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
}
