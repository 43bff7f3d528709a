/*
 * Runs the workflow dialog step in which a user signs, or refuses to sign, the answer to an
 * incoming electronic document exchange item, for one document card or for a package card and its
 * child documents. init reads the sign-or-refuse decision, the refusal comment and the refusal
 * attachment ids from the process variables before the base form is initialised. The overrides
 * here choose what gets signed: attachments marked for signing, the signature details attachment
 * and, on refusal of non-formalized documents, the refusal comment. Signed output comes in through
 * saveSignatures and is split back, by attachment id or by the "data" header, into the signature
 * details records. commitAndClose first runs a background task, and only a successful result from
 * it calls the base commitAndClose. onCommit stores the signature, sets the signing status of
 * package children and always records the resulting exchange state.
 */
package com.telsaria.thesis.web.ui.legaldoc.forms;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkProgressWindow;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.DocLgiSigningStatus;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessMenuAction;
import com.telsaria.thesis.web.ui.legaldoc.forms.processing.AcceptanceFrame;
import com.telsaria.thesis.web.ui.signature.ResolutionSignatureForm;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Generic over the card type; the card comes from the "card" parameter and may be a PackageDoc,
 * which switches most methods to iterate over childDocs instead of the single reloaded card.
 */
public class EdmResponseSignatureForm<T extends TsCard> extends ResolutionSignatureForm<T> {

    /**
     * Dialog width, applied in init only when the acceptance frame stays visible.
     */
    protected static final int FORM_WIDTH = 850;
    /**
     * Read through getCommitTaskTimeout, which subclasses can override; createCommitTask pairs it
     * with TimeUnit.MINUTES.
     */
    protected static final long COMMIT_TASK_DEFAULT_TIMEOUT = 60; // minutes

    @Inject
    protected AcceptanceFrame acceptanceFrame;
    @Inject
    protected GroupBoxLayout acceptanceFrameBox;
    @Inject
    protected WfService wfService;
    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;

    /**
     * Maps a document id to the id of the attachment that is to be signed when refusing; it is
     * read from the "signatureRejectionAttachmentIds" process variable and consulted only when the
     * decision is an explicit false.
     */
    protected Map<UUID, UUID> signatureRejectionAttachmentIds;
    /**
     * Set by prepareCardEdmInfo after every reload; getSignableData and createCommitTask read it.
     */
    protected TsCard cardWithEdmInfo; // документ с информация об ЭОД

    /**
     * Three-valued: only Boolean.FALSE means refusal, while null and TRUE both lead to signing,
     * because every check uses BooleanUtils.isFalse or isNotFalse.
     */
    protected Boolean edmResponseSignatureSignDecision;
    protected String signatureRejectionComment;

    /**
     * Maps a document id to its exchange format, as returned by the integration service; documents
     * missing from the map are never treated as non-formalized.
     */
    protected Map<UUID, EdmDocumentFormat> edmDocumentFormats;

    @Override
    public void init(Map<String, Object> params) {
        // Unchecked cast; a missing card is rejected at once because everything after it,
        // including the process variable lookups, needs the card.
        card = (T) params.get("card");
        if (card == null) {
            throw new IllegalArgumentException("card is null");
        }
        // card === package ?
        isPackageDoc = card instanceof PackageDoc;

        // These fields are filled before super.init so that they are already set when the
        // overrides below, such as getSignableAttachments and getSignableData, read them.
        Map<String, Object> processVariables = wfService.getProcessVariables(card);
        edmResponseSignatureSignDecision = (Boolean) wfService.getProcessVariables(card).get("edmResponseSignatureSignDecision");
        signatureRejectionComment = (String) processVariables.get("signatureRejectionComment");
        signatureRejectionAttachmentIds = (Map) processVariables.get("signatureRejectionAttachmentIds");
        edmDocumentFormats = legalDocIntegrationService.getEdmDocumentFormatFromEdmSending(card);

        super.init(params);

        // For a package the frame receives the distinct formats of all children, minus
        // NON_FORMALIZED; for a single document it receives that card's own format, which is null
        // when the service returned no entry for it.
        if (isPackageDoc) {
            Set<EdmDocumentFormat> edmDocumentFormatSet = getEdmDocumentFormatSet(edmDocumentFormats.values());
            acceptanceFrame.init(card, getFormalizedEdmDocumentFormatSet(edmDocumentFormatSet), true);
        } else {
            EdmDocumentFormat edmDocumentFormat = edmDocumentFormats.get(card.getId());
            acceptanceFrame.init(card, edmDocumentFormat, true);
        }

        // Example: acceptance data present but decision FALSE hides the box; acceptance data
        // present and decision null keeps it visible and widens the dialog to 850.
        if (acceptanceFrame.getAcceptanceData() == null // если не требуется подтверждения вручения, то свернуть
                || BooleanUtils.isFalse(edmResponseSignatureSignDecision) // если не требуется подпись, то свернуть
                ) {
            acceptanceFrameBox.setVisible(false);
        } else {
            getDialogOptions().setWidth(FORM_WIDTH);
        }
    }

    /**
     * Подготавливает документ с информацией об ЭИО. Для карточки пакета будет сам пакет (в нем будет информация об ЭИО), для остальных будет перезагруженный Doc.
     */
    protected void prepareCardEdmInfo() {
        // reloadCard calls this last, so for a package reloadedCard already holds the freshly
        // loaded package; a single document is reloaded again with the "edm-processing" view of
        // TsCard.
        if (isPackageDoc) {
            cardWithEdmInfo = reloadedCard;
        } else {
            MetaClass metaClass = metadata.getClass(TsCard.class);
            View view = metadata.getViewRepository().getView(metaClass, "edm-processing");
            cardWithEdmInfo = (TsCard) getDsContext().getDataSupplier().reload(card, view, metaClass);
        }
    }

    /**
     * Only removes duplicates; a null value in the input is kept as one null element.
     */
    protected Set<EdmDocumentFormat> getEdmDocumentFormatSet(Collection<EdmDocumentFormat> formats) {
        final HashSet<EdmDocumentFormat> typesSet = new HashSet<EdmDocumentFormat>();
        for (EdmDocumentFormat format : formats) {
            typesSet.add(format);
        }
        return typesSet;
    }

    /**
     * Works like getEdmDocumentFormatSet but drops NON_FORMALIZED; a null format is not equal to
     * it and so is kept. Example: [NON_FORMALIZED, F, F] for some other format F gives {F}.
     */
    protected Set<EdmDocumentFormat> getFormalizedEdmDocumentFormatSet(Collection<EdmDocumentFormat> formats) {
        final HashSet<EdmDocumentFormat> typesSet = new HashSet<EdmDocumentFormat>();
        for (EdmDocumentFormat format : formats) {
            if (!EdmDocumentFormat.NON_FORMALIZED.equals(format)) {
                typesSet.add(format);
            }
        }
        return typesSet;
    }

    /**
     * Вернет список такие документы, для которых требуется получение подтверждения подписи (определяется в {@link Doc#edmSending} поле {@link EdmSending#responseSignatureRequired}).
     */
    protected List<Doc> getResponseSignatureRequiredDocuments(Collection<? extends Doc> docs) {
        // Keeps the input order and returns a new list, so callers can filter it further.
        List<Doc> resList = new ArrayList<Doc>(docs.size());
        for (Doc doc : docs) {
            // A null getResponseSignatureRequired counts as false. The EDM sending of every
            // document is assumed to be non-null.
            if (BooleanUtils.isTrue(doc.getEdmSending().getResponseSignatureRequired())) {
                resList.add(doc);
            }
        }
        return resList;
    }

    @Override
    protected boolean isUseSignature() {
        // Signing is used only when the signature service enables it and there is something to
        // sign: the card itself, an attachment from getSignableAttachments, or refusal text from
        // getSignableData.
        return signatureService.getUseSignature() &&
                (signCard || !getSignableAttachments().isEmpty() || getSignableData() != null);
    }

    @Override
    public void ready() {
        // A form that demands a signature but finds nothing to sign closes at once with an error.
        if (signatureRequired && getSignableAttachments().isEmpty() && getSignableData() == null) {
            showNotification(getMessage("signableAttachmentsIsAbsent"), Frame.NotificationType.ERROR);
            close("close");
        }
        // A non-null cardAssignmentInfoMap makes the form close with a warning that the process
        // menu is disabled.
        if (cardAssignmentInfoMap != null) {
            showNotification(messages.getMessage(ProcessMenuAction.class, "processMenu.msg.disabled"),
                    Frame.NotificationType.WARNING);
            close("close", true);
        }
    }

    @Override
    protected void commitAndClose() {
        // outputData is set only by saveSignatures, so a required signature must be made before
        // saving; otherwise the user stays on the form and sees an error.
        if (signatureRequired && outputData == null) {
            showNotification(getMessage("signatureRequired"), Frame.NotificationType.ERROR);
        } else {
            // The commit goes through the background task; the base commitAndClose runs later,
            // from commitTaskDone.
            startCommitTask();
        }
    }

    protected void startCommitTask() {
        BackgroundTask backgroundTask = createCommitTask();
        // The progress total is the number of child documents for a package and 1 for a single
        // document.
        BackgroundWorkProgressWindow.show(backgroundTask,
                getMessage("documentProcessingTitle"),
                getMessage("documentProcessingMessage"),
                isPackageDoc ? childDocs.size() : 1, false, true);
    }

    protected long getCommitTaskTimeout() {
        return COMMIT_TASK_DEFAULT_TIMEOUT;
    }

    protected BackgroundTask createCommitTask() {
        // cardWithEdmInfo is cast to Doc here, so prepareCardEdmInfo must already have run, which
        // reloadCard ensures.
        return new EdmResponseSignatureCommitTask(getCommitTaskTimeout(), TimeUnit.MINUTES, this, notifications,
                isPackageDoc, (Doc) cardWithEdmInfo, childDocs);
    }

    public void commitTaskDone(Boolean result) {
        // Only an explicit TRUE commits and closes; FALSE or null leaves the form open.
        if (BooleanUtils.isTrue(result)) {
            super.commitAndClose();
        }
    }

    public void commitTaskCanceled() {
        showNotification(getMessage("processingCanceledMessage"), Frame.NotificationType.ERROR);
    }

    public boolean commitTaskHandleTimeoutException() {
        // Cancel, timeout and exception handlers each show an error; the last two return false to
        // the task and the form stays open.
        showNotification(getMessage("timedOutErrorMessage"), Frame.NotificationType.ERROR);
        return false;
    }

    public boolean commitTaskHandleException(Exception ex) {
        // Every exception gets the same generic message; the exception itself is neither shown nor
        // logged here.
        showNotification(getMessage("processingErrorMessage"), Frame.NotificationType.ERROR);
        return false;
    }

    @Override
    protected void reloadCard() {
        if (isPackageDoc) {
            // The package is reloaded with the "edm-package-processing" view and its children are
            // fetched with "edm-processing"; initDocsEdmSignatureDetails then fills
            // docsEdmSignatureDetails, which getSignableAttachments, saveSignatures and onCommit
            // look up by child document id.
            reloadedCard = getDsContext().getDataSupplier().reload(card, "edm-package-processing");
            childDocs = packageDocService.getDocumentsByPackageDoc(card.getId(), "edm-processing");
            initDocsEdmSignatureDetails();
        } else {
            super.reloadCard();
        }
        // Runs after both branches because the package branch of prepareCardEdmInfo uses the
        // reloadedCard set just above.
        prepareCardEdmInfo();
    }

    /**
     * Вернет список документом, которые не проходили формализацию.
     */
    protected List<Doc> getNonFormalizedDocuments(Collection<? extends Doc> docs) {
        List<Doc> resList = new ArrayList<Doc>(docs.size());
        for (Doc doc : docs) {
            EdmDocumentFormat format = edmDocumentFormats.get(doc.getId());
            // A document with no format entry is skipped, so only documents known to be
            // NON_FORMALIZED are kept.
            if (format != null && EdmDocumentFormat.NON_FORMALIZED.equals(format)) {
                resList.add(doc);
            }
        }
        return resList;
    }

    @Nullable
    protected String getSignableData() {
        // Refusal text is signed only when the decision is an explicit FALSE. Example: a package
        // with three children, one of which requires a response signature and is NON_FORMALIZED,
        // returns signatureRejectionComment; if no child qualifies, null is returned.
        if (BooleanUtils.isFalse(edmResponseSignatureSignDecision)) {
            // 1. если это пакет, то от всех дочерних док.
            // 2. если это не пакет, то от простого документа
            List<Doc> allDocs = isPackageDoc ? childDocs : Lists.newArrayList((Doc) cardWithEdmInfo);
            // 1. Отфильтруем те, которые требуют подписи
            List<Doc> docs = getResponseSignatureRequiredDocuments(allDocs);
            // 2. И оставим только те, которые не проходили формализацию
            docs = getNonFormalizedDocuments(docs);

            if (docs.size() > 0) {
                return signatureRejectionComment;
            }
        }
        return null;
    }

    @Override
    public Map<String, String> getOpenData(@Nullable String hashAlgorithmValue) {
        Map<String, String> params = new HashMap<>();

        // Builds "attachmentId:hash" for each attachment, then "data:hash" for the refusal text
        // and "card:hash" for the card, joined by commas; the signed reply parsed in
        // saveSignatures uses the same header:value layout.
        StringBuilder sb = new StringBuilder();
        for (CardAttachment attachment : (List<CardAttachment>) getSignableAttachments()) {

            String hash = signatureService.getHash(attachment.getFile(), hashAlgorithmValue);
            sb.append(attachment.getId()).append(':').append(hash).append(',');
        }

        String signableData = getSignableData();
        if (signableData != null) {
            String hash = signatureService.getHash(signableData, hashAlgorithmValue);
            sb.append("data:").append(hash).append(',');
        }

        if (BooleanUtils.isTrue(signCard)) {
            String hash = signatureService.getHash(reloadedCard, hashAlgorithmValue);
            sb.append("card:").append(hash);
        }

        params.put("signedProperties", StringUtils.join(signedProperties, ';'));

        // Example: attachments a1 and a2 plus refusal text give "a1:h1,a2:h2,data:h3," and the
        // trailing comma is removed here; when the card hash comes last there is no comma to
        // remove.
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }
        String isEnabled = AppContext.getProperty("thesis.assistant.useWebSocket");
        // The raw string is sent only when the property is set and parses as false; when it is
        // missing or true, the string is URL-encoded as UTF-8.
        if (isEnabled != null && !Boolean.parseBoolean(isEnabled)) {
            params.put("inputData", sb.toString());
        } else {
            try {
                params.put("inputData", URLEncoder.encode(sb.toString(), StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                log.error(e.getMessage(), e);
            }
        }
        return params;
    }

    @Override
    protected List<? extends CardAttachment> getSignableAttachments() {
        // In refusal mode an attachment qualifies only if its id equals the refusal attachment id
        // recorded for its document; in signing mode any attachment qualifies. Either way its sign
        // flag must be TRUE.
        boolean signatureRejectionOnly = BooleanUtils.isFalse(edmResponseSignatureSignDecision);
        List<CardAttachment> signableAttachments = Lists.newArrayList();
        if (isPackageDoc) {
            // Children that do not require a response signature contribute nothing, not even their
            // signature details attachment.
            List<Doc> docs = getResponseSignatureRequiredDocuments(childDocs);
            for (Doc doc : docs) {
                UUID signatureRejectionAttachmentId = null;
                if (signatureRejectionOnly) {
                    // With no map entry the id stays null, equals never matches, and only the
                    // signature details attachment can be added for that document.
                    signatureRejectionAttachmentId = signatureRejectionAttachmentIds.get(doc.getId());
                }

                for (CardAttachment attachment : doc.getAttachments()) {
                    boolean suitableAttachment = signatureRejectionOnly ?
                            attachment.getId().equals(signatureRejectionAttachmentId) : true;
                    if (suitableAttachment && BooleanUtils.isTrue(((ThesisCardAttachment) attachment).getSign())) {
                        signableAttachments.add(attachment);
                    }
                }
                EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());
                CardAttachment edmSignatureDetailsAttachment = getEdmSignatureDetailsAttachment(edmSignatureDetails, doc);
                // The contains check keeps the signature details attachment from being listed
                // twice when it also has its sign flag set.
                if (edmSignatureDetailsAttachment != null && !signableAttachments.contains(edmSignatureDetailsAttachment)) {
                    signableAttachments.add(edmSignatureDetailsAttachment);
                }
            }
        } else {
            // The single-document branch takes the attachments of reloadedCard without checking
            // whether a response signature is required.
            UUID signatureRejectionAttachmentId = null;
            if (signatureRejectionOnly) {
                signatureRejectionAttachmentId = signatureRejectionAttachmentIds.get(reloadedCard.getId());
            }

            for (CardAttachment attachment : reloadedCard.getAttachments()) {
                boolean suitableAttachment = signatureRejectionOnly ?
                        attachment.getId().equals(signatureRejectionAttachmentId) : true;
                if (suitableAttachment && BooleanUtils.isTrue(((ThesisCardAttachment) attachment).getSign())) {
                    signableAttachments.add(attachment);
                }
            }
            CardAttachment edmSignatureDetailsAttachment = getEdmSignatureDetailsAttachment();
            if (edmSignatureDetailsAttachment != null && !signableAttachments.contains(edmSignatureDetailsAttachment)) {
                signableAttachments.add(edmSignatureDetailsAttachment);
            }
        }
        return signableAttachments;
    }

    @Override
    public void saveSignatures(String signedData) {
        // Keeps the raw signed string for the check in commitAndClose and for onCommit.
        outputData = signedData;

        Label signatureLab = (Label) getComponent("signatureLab");
        signatureLab.setValue(getMessage("resolutionSignatureForm.signLab"));
        signBtn.setEnabled(false);

        if (isPackageDoc) {
            // Each details record gets the signature stored under its attachment id, or under the
            // "data" header when it has no attachment; a header absent from the signed data sets
            // null.
            List<Doc> docs = getResponseSignatureRequiredDocuments(childDocs);
            for (Doc doc : docs) {
                EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());
                if (edmSignatureDetails != null) {
                    if (edmSignatureDetails.getAttachment() != null) {
                        edmSignatureDetails.setSignature(getSignatureForAttachment(edmSignatureDetails.getAttachment(), signedData));
                    } else {
                        edmSignatureDetails.setSignature(getSignatureForHeader("data", signedData));
                    }
                }
            }
        } else if (edmSignatureDetails != null) {
            if (edmSignatureDetails.getAttachment() != null) {
                edmSignatureDetails.setSignature(getSignatureForAttachment(edmSignatureDetails.getAttachment(), signedData));
            } else {
                edmSignatureDetails.setSignature(getSignatureForHeader("data", signedData));
            }
        }
    }

    @Override
    protected void onCommit() {
        if (isPackageDoc) {
            if (useSignature) {
                if (outputData != null) {
                    // The whole signed string is stored as a char array in a process variable
                    // whose key contains the user session id.
                    Map vars = Collections.singletonMap(
                            "signature:session=" + userSession.getId(), outputData.toCharArray()
                    );

                    wfService.setProcessVariables(card, vars);

                    CommitContext commitContext = new CommitContext();
                    List<Doc> docs = getResponseSignatureRequiredDocuments(childDocs);
                    for (Doc doc : docs) {
                        EdmSignatureDetails docEdmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());
                        // Only children whose details record has a non-blank signature are
                        // committed, together with their new signing status, in one CommitContext.
                        if (docEdmSignatureDetails != null && StringUtils.isNotBlank(docEdmSignatureDetails.getSignature())) {
                            // The user comment goes to the details record only when signing, not
                            // on refusal.
                            if (BooleanUtils.isNotFalse(edmResponseSignatureSignDecision)) {
                                docEdmSignatureDetails.setSignatureComment(getComment());
                            }
                            commitContext.getCommitInstances().add(docEdmSignatureDetails);

                            if (BooleanUtils.isNotFalse(edmResponseSignatureSignDecision)) {
                                doc.setLgiSigningInStatus(DocLgiSigningStatus.SIGNED);
                            } else {
                                doc.setLgiSigningInStatus(DocLgiSigningStatus.REFUSED);
                            }
                            commitContext.getCommitInstances().add(doc);
                        }
                    }
                    getDsContext().getDataSupplier().commit(commitContext);
                }
            }
        } else if (useSignature) {
            if (outputData != null) {
                Map vars = Collections.singletonMap(
                        "signature:session=" + userSession.getId(), outputData.toCharArray()
                );

                wfService.setProcessVariables(card, vars);

                // A single document commits only its details record; its signing status is not
                // changed here.
                if (edmSignatureDetails != null && StringUtils.isNotBlank(edmSignatureDetails.getSignature())) {
                    if (BooleanUtils.isNotFalse(edmResponseSignatureSignDecision)) {
                        edmSignatureDetails.setSignatureComment(getComment());
                    }
                    getDsContext().getDataSupplier().commit(edmSignatureDetails);
                }
            }
        }

        // Runs whatever happened above, even when no signature was used: an explicit FALSE gives
        // INBOUND_REFUSED, anything else gives INBOUND_SIGNED.
        Map vars = Collections.singletonMap("edmStateAfterSign", BooleanUtils.isFalse(edmResponseSignatureSignDecision) ? "INBOUND_REFUSED" : "INBOUND_SIGNED");
        wfService.setProcessVariables(card, vars);
    }

    protected String getSignatureForHeader(String header, String signedData) {
        // Signed data is a comma-separated list of header:signature pairs, and the header match
        // ignores case. Example: "data:S1,abc:S2" with header "data" returns "S1"; a header not in
        // the list returns null.
        for (String signature : signedData.split(",")) {
            String[] parts = signature.split(":"); // part[0] - attachmentID, part[1] - signature
            String headerStr = parts[0];
            if (header.equalsIgnoreCase(headerStr)) {
                return parts[1];
            }
        }
        return null;
    }

    @Override
    protected String getSignatureForAttachment(CardAttachment cardAttachment, String signedData) {
        // Looks up the signature under the attachment id in string form, the same form getOpenData
        // writes before each attachment hash.
        if (cardAttachment == null) {
            return null;
        }
        return getSignatureForHeader(cardAttachment.getId().toString(), signedData);
    }
}
