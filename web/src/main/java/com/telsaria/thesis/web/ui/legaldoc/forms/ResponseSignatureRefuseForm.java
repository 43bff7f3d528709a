/*
 * Lets a user refuse the response signature asked for by an incoming EDM document, for a single
 * document or for each child of a package document. init loads the card with its EDM data, the
 * workflow's prior sign decision and each document's signature details. If no decision exists yet,
 * commitAndClose runs a background task that builds rejection attachments; then commitTaskDone
 * starts signing, getOpenData supplies the hashes to sign, and saveSignatures stores the signed
 * string and commits. If a decision already exists, the form commits and closes without signing.
 */
package com.telsaria.thesis.web.ui.legaldoc.forms;

import com.google.common.collect.Lists;
import com.telsaria.bali.util.ParamsMap;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkProgressWindow;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.DocLgiSigningStatus;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.thesis.web.ui.signature.CryptoProSignatureWindow;
import com.telsaria.thesis.web.ui.signature.DataSignatureHandler;
import com.telsaria.thesis.web.ui.simpledoc.SimpleDocResolutionForm;
import com.telsaria.thesis.web.ui.tools.SignatureActionsTools;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResponseSignatureRefuseForm extends SimpleDocResolutionForm implements DataSignatureHandler {

    /**
     * Instance field rather than static, so a subclass gets a logger named after this class.
     */
    protected Log log = LogFactory.getLog(ResponseSignatureRefuseForm.class);

    /**
     * In minutes: createCommitTask passes it with TimeUnit.MINUTES.
     */
    protected static final long COMMIT_TASK_DEFAULT_TIMEOUT = 60;

    @Inject
    protected SignatureService signatureService;
    @Inject
    protected LicensingService licensingService;
    @Inject
    protected SignatureActionsTools signatureActionsTools;
    @Inject
    protected WfService wfService;
    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;
    @Inject
    protected PackageDocService packageDocService;
    @Inject
    protected Label refuseWillBeSignerLabel;

    // signature
    protected CryptoProSignatureWindow cryptoProSignatureWindow;

    // docs
    protected Map<UUID, EdmDocumentFormat> edmDocumentFormats;
    /**
     * Keyed by document id, filled only by commitTaskDone; stays null on the path where a sign
     * decision already exists.
     */
    protected Map<UUID, CardAttachment> signatureRejectionAttachments;
    /**
     * Keyed by the id of the card each details row belongs to.
     */
    protected Map<UUID, EdmSignatureDetails> docsEdmSignatureDetails;

    /**
     * Comma-separated "header:signature" pairs returned by the signing step, kept for
     * commitAttachments and onCommit.
     */
    protected String signedContentData;

    protected List<Doc> childDocs = null;
    protected boolean isPackageDoc;
    protected TsCard cardWithEdmInfo;
    /**
     * Read from the workflow process; null means no decision yet, which is the case where the
     * refusal itself is signed.
     */
    protected Boolean edmResponseSignatureSignDecision;

    @Override
    public void init(Map<String, Object> params) {
        // The card is taken from params and checked before super.init, so the package check below
        // sees the real card.
        card = (Card) params.get("card");
        if (card  == null)
            throw new IllegalArgumentException("card is null");

        isPackageDoc = card instanceof PackageDoc;

        super.init(params);
        prepareCardEdmInfo();

        edmResponseSignatureSignDecision = (Boolean) wfService.getProcessVariables(card).get("edmResponseSignatureSignDecision");
        edmDocumentFormats = legalDocIntegrationService.getEdmDocumentFormatFromEdmSending(card);

        if (isPackageDoc) {
            loadChildDocs();
        }

        initDocsEdmSignatureDetails();

        initComponents();
    }

    protected void initComponents() {
        // The label is shown only when the refusal will be signed.
        refuseWillBeSignerLabel.setVisible(edmResponseSignatureSignDecision == null);
    }

    protected void prepareCardEdmInfo() {
        MetaClass metaClass = metadata.getClass(TsCard.class);
        View view = metadata.getViewRepository().getView(metaClass, "edm-processing");
        // Reloads the card with the "edm-processing" view so its EDM sending data can be read
        // later, e.g. getEdmSending in the filter below.
        cardWithEdmInfo = (TsCard) getDsContext().getDataSupplier().reload((Entity) (TsCard) card, view, metaClass);
    }

    protected void loadChildDocs() {
        childDocs = packageDocService.getDocumentsByPackageDoc(card.getId(), "edm-processing");
    }

    protected void initDocsEdmSignatureDetails() {
        docsEdmSignatureDetails = new HashMap<>();

        // A plain document is wrapped as a one-element list so both cases share the same loading
        // code.
        List<Doc> allDocs = isPackageDoc ? childDocs : Lists.newArrayList((Doc) card);
        List<EdmSignatureDetails> edmSignatureDetailsList = legalDocIntegrationService.loadEdmSignatureDetailsList(allDocs);
        for (EdmSignatureDetails docEdmSignatureDetails : edmSignatureDetailsList) {
            // If two rows belong to one card, the later one wins.
            docsEdmSignatureDetails.put(docEdmSignatureDetails.getCard().getId(), docEdmSignatureDetails);
        }
    }

    /**
     * Keeps only documents whose EDM sending explicitly asks for a response signature; a null flag
     * counts as not required.
     */
    protected List<Doc> getResponseSignatureRequiredDocuments(Collection<? extends Doc> docs) {
        List<Doc> resList = new ArrayList<>(docs.size());
        for (Doc doc : docs) {
            if (BooleanUtils.isTrue(doc.getEdmSending().getResponseSignatureRequired()))
                resList.add(doc);
        }
        return resList;
    }

    @Override
    protected void commitAndClose() {
        if (edmResponseSignatureSignDecision != null) {
            // Calls the parent's commitAttachments, not the override below, because the override
            // iterates signatureRejectionAttachments, which is still null on this path.
            super.commitAttachments();
            onCommit();
            close("commit");
        } else {
            startCommitTask();
        }
    }

    protected void startCommitTask() {
        BackgroundTask backgroundTask = createCommitTask();
        // Progress total is one step per child document, or a single step for a plain document.
        BackgroundWorkProgressWindow.show(backgroundTask,
                getMessage("documentProcessingTitle"), getMessage("documentProcessingMessage"),
                isPackageDoc ? childDocs.size() : 1,
                false, true);
    }

    protected long getCommitTaskTimeout() {
        return COMMIT_TASK_DEFAULT_TIMEOUT;
    }

    protected BackgroundTask createCommitTask() {
        return new ResponseSignatureRefuseCommitTask(getCommitTaskTimeout(), TimeUnit.MINUTES,
                this, notifications, isPackageDoc,
                (Doc) cardWithEdmInfo, childDocs, docsEdmSignatureDetails, edmDocumentFormats,
                userSession, getComment()
        );
    }

    /**
     * A null result leaves the form open and starts no signing. Otherwise the user's signature
     * type setting chooses the CryptoPro dialog when that integration is licensed, or the generic
     * signing tool; either way this form serves as the DataSignatureHandler.
     */
    public void commitTaskDone(Map<UUID, CardAttachment> result) {
        if (result != null) {
            signatureRejectionAttachments = result;

            if ("CryptoPro".equals(signatureService.getUserSignatureTypeSetting()) && licensingService.getCryptoProIntegrationEnabled()) {
                cryptoProSignatureWindow = (CryptoProSignatureWindow) openWindow("cryptoPro", WindowManager.OpenType.DIALOG);
                cryptoProSignatureWindow.setDataSignatureHandler(this);
            } else {
                signatureActionsTools.signData(this, this);
            }
        }
    }

    public void commitTaskCanceled() {
        showNotification(getMessage("processingCanceledMessage"), Frame.NotificationType.ERROR);
    }

    /**
     * Shows an error and returns false; what false means is decided by the background task that
     * calls this.
     */
    public boolean commitTaskHandleTimeoutException() {
        showNotification(getMessage("timedOutErrorMessage"), Frame.NotificationType.ERROR);
        return false;
    }

    public boolean commitTaskHandleException(Exception ex) {
        showNotification(getMessage("processingErrorMessage"), Frame.NotificationType.ERROR);
        return false;
    }

    @Override
    public Map<String, String> getOpenData(@Nullable String hashAlgorithmValue) {
        Map<String, String> params = new HashMap<>();
        StringBuilder sb = new StringBuilder();

        // Uses the reloaded card so getEdmSending is available for a plain document.
        List<Doc> allDocs = isPackageDoc ? childDocs : Lists.newArrayList((Doc) cardWithEdmInfo);
        List<Doc> docs = getResponseSignatureRequiredDocuments(allDocs);
        int processedAttachmentCount = 0;
        // Each document with a rejection attachment contributes "attachmentId:hash,". E.g. two
        // required documents, only the first with attachment X, give "X:h1," here and then
        // "data:h2," below, trimmed to "X:h1,data:h2".
        for (Doc doc : docs) {
            CardAttachment attachment = signatureRejectionAttachments.get(doc.getId());
            if (attachment != null) {
                String hash = signatureService.getHash(attachment.getFile(), hashAlgorithmValue);
                sb.append(attachment.getId()).append(":").append(hash).append(',');
                processedAttachmentCount++;
            }
        }

        // A single "data" entry hashing the comment covers every required document without an
        // attachment, however many there are.
        if (processedAttachmentCount < docs.size()) {
            // comment without attachment exists
            String hash = signatureService.getHash(getComment(), hashAlgorithmValue);
            sb.append("data:").append(hash).append(',');
        }

        if (sb.charAt(sb.length() - 1) == ',')
            sb.deleteCharAt(sb.length() - 1);

        String isEnabled = AppContext.getProperty("thesis.assistant.useWebSocket");
        // Only an explicit "false" sends the string raw; when the property is unset or true it is
        // URL-encoded as UTF-8.
        if (isEnabled != null && !Boolean.parseBoolean(isEnabled)) {
            params.put("inputData", sb.toString());
        } else {
            try {
                params.put("inputData", URLEncoder.encode(sb.toString(), StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                log.error(e.getMessage(), e);
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        return params;
    }

    @Override
    public void saveSignatures(String signedData) {
        this.signedContentData = signedData;

        String signedContent;

        if (isPackageDoc) {
            // A package stores the whole signed string, since each child's signature is picked out
            // later in commitAttachments.
            wfService.setProcessVariables(card, ParamsMap.of("edmSignaturesData", signedContentData));

        } else {
            // A single document looks up its own signature by its attachment id, falling back to
            // the comment's "data" entry.
            CardAttachment attachment = signatureRejectionAttachments.get(card.getId());
            if (attachment != null)
                signedContent = getSignatureForAttachment(attachment, signedData);
            else
                signedContent = getSignatureForHeader("data", signedData);

            wfService.setProcessVariables(card, ParamsMap.of("edmSignature", signedContent));
        }

        // Calls the parent's commitAndClose because this class's override would, with no decision
        // yet, start the background task again.
        super.commitAndClose();
    }

    @Override
    public void commitAttachments() {
        super.commitAttachments();
        CommitContext commitContext = new CommitContext();

        // Both the rejection attachments and their files go in the same commit context.
        for (CardAttachment signatureRejectionAttachment : signatureRejectionAttachments.values()) {
            commitContext.getCommitInstances().add(signatureRejectionAttachment);
            commitContext.getCommitInstances().add(signatureRejectionAttachment.getFile());
        }

        List<Doc> allDocs = isPackageDoc ? childDocs : Lists.newArrayList((Doc) cardWithEdmInfo);
        List<Doc> docs = getResponseSignatureRequiredDocuments(allDocs);

        for (Doc doc : docs) {
            EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());

            if (edmSignatureDetails != null) {
                // Same lookup as in saveSignatures: by attachment id, else the "data" entry made
                // for the comment.
                if (edmSignatureDetails.getAttachment() != null)
                    edmSignatureDetails.setSignature(getSignatureForAttachment(edmSignatureDetails.getAttachment(), signedContentData));
                else
                    edmSignatureDetails.setSignature(getSignatureForHeader("data", signedContentData));

                edmSignatureDetails.setSignatureComment(getComment());
                commitContext.getCommitInstances().add(edmSignatureDetails);

                if (isPackageDoc) {
                    // Only children of a package get the REFUSED signing status here.
                    doc.setLgiSigningInStatus(DocLgiSigningStatus.REFUSED);
                    commitContext.getCommitInstances().add(doc);
                }

                // Also commits the document's existing attachments that are versions of another
                // and have the signature-rejection type.
                for (CardAttachment attachment : doc.getAttachments()) {
                    if (attachment.getVersionOf() != null &&
                            "AttachmentType.signatureRejection".equals(attachment.getAttachType().getCode()))
                        commitContext.getCommitInstances().add(attachment);
                }
            }
        }

        DataManager dataManager = (DataManager) AppBeans.get("cuba_DataManager");
        // Everything gathered above is saved in one commit.
        dataManager.commit(commitContext);
    }

    /**
     * Scans "header:value" pairs separated by commas and returns the value of the first whose
     * header matches, ignoring case. E.g. "X:s1,data:s2" with header "data" gives "s2"; no match
     * gives null.
     */
    protected String getSignatureForHeader(String header, String signedData) {
        String[] signatureElements = signedData.split(",");
        for (String signature : signatureElements) {
            String[] parts = signature.split(":");
            String headerStr = parts[0];
            if (header.equalsIgnoreCase(headerStr)) {
                return parts[1];
            }
        }
        return null;
    }

    protected String getSignatureForAttachment(CardAttachment cardAttachment, String signedData) {
        if (cardAttachment == null)
            return null;

        // Attachment entries in the signed string use the attachment id as their header, as built
        // in getOpenData.
        return getSignatureForHeader(cardAttachment.getId().toString(), signedData);
    }

    @Override
    protected void onCommit() {
        if (signedContentData != null)  {
            // The signature is stored as a char array under a key that includes the current user
            // session id.
            Map vars = Collections.singletonMap("signature:session=" + userSession.getId(), signedContentData.toCharArray());
            wfService.setProcessVariables(card, vars);
        }

        Map vars = Collections.singletonMap("edmStateAfterSignRefuse",
                edmResponseSignatureSignDecision == null ? "INBOUND_REFUSED" : null);
        wfService.setProcessVariables(card, vars);
    }
}
