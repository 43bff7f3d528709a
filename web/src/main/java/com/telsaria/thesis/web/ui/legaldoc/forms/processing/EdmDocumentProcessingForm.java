/*
 * Runs the workflow transition dialog that processes an incoming EDM document or document package.
 * During init it loads the card's process variables and caches an EDM format for each document id.
 * It fills in the response-signature flag if the process lacks it, and hides the signer role when
 * no response signature is needed. The acceptance frame shows only for documents that are
 * formalized and need a response signature. On commit, validation checks the signer's assignment
 * and permissions, then a background task does the work; its callbacks store result variables in
 * the process and close the form.
 */
package com.telsaria.thesis.web.ui.legaldoc.forms.processing;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkProgressWindow;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessMenuAction;
import com.telsaria.thesis.web.ui.forms.TsTransitionForm;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class EdmDocumentProcessingForm extends TsTransitionForm {

    protected static final int FORM_WIDTH = 900;
    /**
     * Amount taken off the dialog height when the acceptance frame is hidden in
     * initAcceptanceFrame.
     */
    protected static final int ESTIMATE_ACCEPTANCE_FRAME_HEIGHT = 300;

    protected static final String STANDARD_COMMENT_LABEL_WIDTH = "90";

    /**
     * Measured in minutes, because createCommitTask passes TimeUnit.MINUTES with it.
     */
    protected static final long COMMIT_TASK_DEFAULT_TIMEOUT = 60;

    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;

    @Inject
    protected PackageDocService packageDocService;

    @Inject
    protected AcceptanceFrame acceptanceFrame;

    @Inject
    protected Label commentTextLabel;

    @Inject
    protected HBoxLayout commentTextPane;

    @WindowParam
    protected String signerRole;

    protected Map<String, Object> processVariables;

    /**
     * Keyed by document id. A document missing from the map counts as not formalized in
     * getFormalizedDocuments and gives a null entry in getEdmDocumentFormatList.
     */
    protected Map<UUID, EdmDocumentFormat> edmDocumentFormats;

    /**
     * Stays null unless the card is a PackageDoc, in which case loadChildDocs fills it during
     * init.
     */
    protected List<Doc> childDocs = null;

    protected boolean isPackageDoc;

    protected TsCard cardWithEdmInfo;

    /**
     * Parsed from a string parameter, and true when the parameter is absent, so it is never null
     * after init.
     */
    protected Boolean generateBuyerTitles;

    @SuppressWarnings("unchecked")
    @Override
    public void init(Map<String, Object> params) {
        getDialogOptions().setWidth(FORM_WIDTH);

        card = (Card) params.get("card");
        if (card == null) {
            throw new IllegalArgumentException("card is null");
        }

        // Loaded first, because the visible-role filtering below reads responseSignatureRequired()
        // from these variables.
        processVariables = wfService.getProcessVariables(card);
        generateBuyerTitles = getBooleanParam(params, "generateBuyerTitles", true);

        isPackageDoc = card instanceof PackageDoc;

        edmDocumentFormats = legalDocIntegrationService.getEdmDocumentFormatFromEdmSending(card);

        // If the process has no flag yet, the card is reloaded with the datasource view and its
        // EDM sending's flag is written into the process. Later calls to
        // responseSignatureRequired() then reflect the document.
        if (processVariables.get("responseSignatureRequired") == null) {
            Card cardFromParams = (Card) params.get("card");
            TsCard cardFromDs = (TsCard) dataSupplier.reload((Entity) cardFromParams, cardDs.getView());

            processVariables.put("responseSignatureRequired", cardFromDs.getEdmSending().getResponseSignatureRequired());
            wfService.setProcessVariables(card, processVariables);
        }

        // When no response signature is required, the signer role is dropped from the visible
        // roles. If that leaves nothing, the role list is hidden entirely.
        String visibleRolesValue = (String) params.get("visibleRoles");
        if (StringUtils.isNotBlank(visibleRolesValue)) {
            String visibleRolesNewValue = excludeSignerRoleIfNeed(visibleRolesValue);
            params.put("visibleRoles", visibleRolesNewValue);
            if (StringUtils.isBlank(visibleRolesNewValue)) {
                params.put("cardRolesVisible", String.valueOf(false));
            }
        }

        // Runs after the parameter map is adjusted, so the base form sees the filtered
        // visibleRoles.
        super.init(params);

        prepareCardEdmInfo();

        // Must happen before initAcceptanceFrame, which reads childDocs for a package.
        if (isPackageDoc) {
            loadChildDocs();
        }

        initAcceptanceFrame();
    }

    protected Boolean getBooleanParam(Map<String, Object> params, String paramName, Boolean defaultValue) {
        Boolean value = getBooleanParam(params, paramName);
        return value == null ? defaultValue : value;
    }

    /**
     * Only String values are expected here. "true" in any letter case gives TRUE, any other
     * non-null string gives FALSE, and an absent key gives null.
     */
    protected Boolean getBooleanParam(Map<String, Object> params, String paramName) {
        String valueStr = (String) params.get(paramName);
        return valueStr == null ? null : Boolean.valueOf(valueStr);
    }

    protected void prepareCardEdmInfo() {
        cardWithEdmInfo = (TsCard) cardDs.getItem();
    }

    protected void loadChildDocs() {
        childDocs = packageDocService.getDocumentsByPackageDoc(card.getId(), "edm-processing");
    }

    /**
     * Keeps, in their original order, the documents whose format is known and is not
     * NON_FORMALIZED.
     */
    protected List<Doc> getFormalizedDocuments(Collection<? extends Doc> docs) {
        List<Doc> resList = new ArrayList<>(docs.size());
        for (Doc doc : docs) {
            EdmDocumentFormat format = edmDocumentFormats.get(doc.getId());
            if (format != null && !EdmDocumentFormat.NON_FORMALIZED.equals(format))
                resList.add(doc);
        }
        return resList;
    }

    /**
     * Expects every document to have an EDM sending, since its flag is read without a null check.
     */
    protected List<Doc> getResponseSignatureRequiredDocuments(Collection<? extends Doc> docs) {
        List<Doc> resList = new ArrayList<>(docs.size());
        for (Doc doc : docs) {
            // A null response-signature flag on a document's EDM sending
            // counts as false.
            if (BooleanUtils.isTrue(doc.getEdmSending().getResponseSignatureRequired()))
                resList.add(doc);
        }
        return resList;
    }

    /**
     * Returns one entry per document in input order, with null for documents absent from the
     * format map, so the derived set may contain null.
     */
    protected List<EdmDocumentFormat> getEdmDocumentFormatList(Collection<? extends Doc> docs) {
        List<EdmDocumentFormat> resList = new ArrayList<>(docs.size());
        for (Doc doc : docs) {
            EdmDocumentFormat format = edmDocumentFormats.get(doc.getId());
            resList.add(format);
        }
        return resList;
    }

    protected Set<EdmDocumentFormat> getEdmDocumentFormatSet(Collection<? extends Doc> docs) {
        return new HashSet<>(getEdmDocumentFormatList(docs));
    }

    protected void initAcceptanceFrame() {
        // A single card is treated as a one-element list, so the same filters apply to both cases.
        List<Doc> allDocs = isPackageDoc ? childDocs : Lists.newArrayList((Doc) cardWithEdmInfo);
        List<Doc> docs = getResponseSignatureRequiredDocuments(getFormalizedDocuments(allDocs));

        // For example, with two formalized documents where only one needs a response signature,
        // the frame is initialised with that one document's format. With none, the frame is
        // hidden, the dialog is made 300 shorter and the comment area takes the full width.
        if (docs.size() == 0) {
            acceptanceFrame.setVisible(false);

            Float height = getDialogOptions().getHeight();
            getDialogOptions().setHeight(height - ESTIMATE_ACCEPTANCE_FRAME_HEIGHT);

            commentText.setWidth("100%");
            commentTextPane.setWidth("100%");

            commentTextLabel.setWidth(STANDARD_COMMENT_LABEL_WIDTH);
        } else {
            Set<EdmDocumentFormat> formatSet = getEdmDocumentFormatSet(docs);
            acceptanceFrame.init(((TsCard) card), formatSet, false);
        }
    }

    /**
     * Gives null if signerRole is null or no role matches; if several roles share the code, the
     * last one wins.
     */
    protected CardRole getSignerCardRole() {
        CardRole signersCardRole = null;
        for (CardRole item : cardRolesDs.getItems()) {
            if (signerRole != null && signerRole.equals(item.getCode())) {
                signersCardRole = item;
            }
        }
        return signersCardRole;
    }

    @Override
    public void ready() {
        super.ready();
        // A non-null cardAssignmentInfoMap after the base setup makes the form warn and close
        // straight away.
        if (cardAssignmentInfoMap != null) {
            showNotification(messages.getMessage(ProcessMenuAction.class, "processMenu.msg.disabled"),
                    Frame.NotificationType.WARNING);
            close("close", true);
        }
    }

    @Override
    protected String getRequiredRoles() {
        // Applies the same exclusion so the signer role is not required when no response signature
        // is needed.
        return excludeSignerRoleIfNeed(super.getRequiredRoles());
    }

    protected String excludeSignerRoleIfNeed(String roleStr) {
        if (!responseSignatureRequired()) {
            return excludeRole(roleStr, signerRole);
        }
        return roleStr;
    }

    @Override
    protected boolean validated() {
        return super.validated() && validateDocumentSigner();
    }

    @Override
    protected boolean doCommit() {
        // Always returns false so the base commit does not close the form; closing is left to
        // commitTaskDone once the background task succeeds.
        if (super.doCommit())
            startCommitTask();

        return false;
    }

    protected void startCommitTask() {
        BackgroundTask backgroundTask = createCommitTask();
        // The progress total is the number of child documents for a package, otherwise 1.
        BackgroundWorkProgressWindow.show(backgroundTask, getMessage("documentProcessingTitle"),
                getMessage("documentProcessingMessage"), isPackageDoc ? childDocs.size() : 1, false, true);
    }

    protected long getCommitTaskTimeout() {
        return COMMIT_TASK_DEFAULT_TIMEOUT;
    }

    protected BackgroundTask createCommitTask() {
        // The attachment id map is fetched here, before the task starts, and passed to it together
        // with the formats, the signer role and the frame.
        Map<UUID, UUID> incomingEdmAttachmentIdMap = legalDocIntegrationService.getIncomingEdmAttachmentFromEdmSending(card);
        return new EdmDocumentProcessingCommitTask(
                getCommitTaskTimeout(),
                TimeUnit.MINUTES,
                this,
                notifications,
                isPackageDoc,
                (Doc) cardWithEdmInfo,
                childDocs,
                edmDocumentFormats,
                responseSignatureRequired(),
                acceptanceFrame,
                getDsContext().getDataSupplier(),
                incomingEdmAttachmentIdMap,
                getSignerCardRole(),
                generateBuyerTitles);
    }

    /**
     * Only a true result stores variables and closes the form; false or null leaves the dialog
     * open. edmResponseSigningPrepared mirrors generateBuyerTitles.
     */
    public void commitTaskDone(Boolean result) {
        if (BooleanUtils.isTrue(result)) {
            processVariables.put("edmResponseSigningPrepared", generateBuyerTitles ? Boolean.TRUE : Boolean.FALSE);
            if (signerRole != null)
                processVariables.put("signerRole", signerRole);

            wfService.setProcessVariables(card, processVariables);

            close("commit", true);
        }
    }

    public void commitTaskCanceled() {
        showNotification(getMessage("processingCanceledMessage"), Frame.NotificationType.ERROR);
    }

    public boolean commitTaskHandleTimeoutException() {
        showNotification(getMessage("timedOutErrorMessage"), Frame.NotificationType.ERROR);
        return false;
    }

    /**
     * Shows a generic error notification for any failure and returns false to the task.
     */
    public boolean commitTaskHandleException(Exception ex) {
        showNotification(getMessage("processingErrorMessage"), Frame.NotificationType.ERROR);
        return false;
    }

    /**
     * Passes if no document needs a response signature. Otherwise it requires a signer role with a
     * user, which holds even if those documents are all non-formalized. Signing permission is then
     * checked only for the formalized ones, against the box of the card's EDM sending.
     */
    protected boolean validateDocumentSigner() {
        List<Doc> allDocs = isPackageDoc ? childDocs : Lists.newArrayList((Doc) cardWithEdmInfo);

        List<Doc> docsForSign = getResponseSignatureRequiredDocuments(allDocs);
        if (docsForSign.size() == 0)
            return true;

        CardRole signersCardRole = getSignerCardRole();
        if (signersCardRole == null || signersCardRole.getUser() == null) {
            showNotification(getMessage("noEdmProcessingSignersAssigned"), Frame.NotificationType.WARNING);
            return false;
        }

        List<Doc> docs = getFormalizedDocuments(docsForSign);
        if (docs.size() == 0)
            return true;

        Set<EdmDocumentFormat> formatSet = getEdmDocumentFormatSet(docs);
        if (!legalDocIntegrationService.checkIncomingFormalizedDocumentsSignerPermission(
                cardWithEdmInfo.getEdmSending().getBoxId(), signersCardRole.getUser(), formatSet)) {
            showNotification(getMessage("edmSignerHasNoPermissions"), Frame.NotificationType.WARNING);
            return false;
        }

        return true;
    }

    protected boolean responseSignatureRequired() {
        // Any value other than Boolean.TRUE, including null or a string, counts as false.
        return Boolean.TRUE.equals(processVariables.get("responseSignatureRequired"));
    }
}
