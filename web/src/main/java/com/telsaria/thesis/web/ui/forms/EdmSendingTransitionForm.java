/*
 * Adds an optional "send to EDM" step to a workflow transition form. preInitialize classifies the
 * card as a plain Doc or a PackageDoc with child documents and computes the formalized and
 * non-formalized flags before the base init. initEdmSendingOption then shows or hides the checkbox
 * and keeps the response-signature field in step with it. On commit, validated checks the
 * subscriber, signer and permissions for formalized documents and asks the service about
 * non-formalized ones. doCommit then fills receiving methods, resets signing statuses, and either
 * finishes or hands the work to a background task that reports back through the commitTask
 * callbacks.
 */
package com.telsaria.thesis.web.ui.forms;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkProgressWindow;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.DocLgiSigningStatus;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Transition form with the 'Send to EDM' checkBox and the dependent field 'Response signature required'.
 * The field 'Response signature required' is visible only if cardHasFormalizedDocuments is false.
 */
public class EdmSendingTransitionForm extends TsTransitionForm {

    /**
     * Minutes: createCommitTask pairs this value with TimeUnit.MINUTES, and subclasses can change
     * it by overriding getCommitTaskTimeout.
     */
    protected static final long COMMIT_TASK_DEFAULT_TIMEOUT = 60;

    @Inject
    protected ComponentsFactory componentsFactory;
    @Inject
    protected HBoxLayout sendToEdmPane;
    @Inject
    protected CheckBox sendToEdm;
    @Inject
    protected CheckBox responseSignatureRequired;
    @Inject
    protected Label responseSignatureRequiredLabel;

    @Inject
    protected LicensingService licensingService;
    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;
    @Inject
    protected PackageDocService packageDocService;
    @Inject
    protected WfService wfService;

    /**
     * Role code matched against CardRole codes by getSignerCardRole; when it is null no signer is
     * found, so validation of formalized documents fails.
     */
    @WindowParam
    protected String signerRole;
    protected SubscriberEdm subscriberEdm;

    /**
     * These flags are set once in preInitialize, while validation re-queries the service for the
     * current formats.
     */
    protected boolean cardHasFormalizedDocuments;
    protected boolean cardHasNonFormalizedDocuments;
    protected boolean isResponseSignRequiredAvailable;
    protected boolean isDoc;
    protected boolean isPackageDoc;

    /**
     * Loaded only for package documents and null otherwise, so each use is guarded by
     * isPackageDoc.
     */
    protected List<Doc> childDocs = null;

    /**
     * Gates whether commit starts the background preparation task for formalized documents.
     */
    protected Boolean signingPreparation;

    @Override
    public void init(Map<String, Object> params) {
        // Runs before super.init so the card, its type flags and any parameter changes made by
        // subclasses are in place before the base initialization.
        preInitialize(params);

        super.init(params);

        initAttachmentsFrame();
        initEdmSendingOption();
    }

    protected void preInitialize(Map<String, Object> params) {
        card = (Card) params.get("card");
        isDoc = card instanceof Doc;
        isPackageDoc = card instanceof PackageDoc;

        // A missing parameter means true; any other string than "true", ignoring case, means
        // false, per Boolean.valueOf.
        signingPreparation = getBooleanParam(params, "signingPreparation", true);

        if (isPackageDoc) {
            childDocs = packageDocService.getDocumentsByPackageDoc(
                    card.getId(),
                    "ts-doc-transition-form"
            );
            // Package documents never offer the response-signature field.
            isResponseSignRequiredAvailable = false;
        } else {
            isResponseSignRequiredAvailable = legalDocIntegrationService.isResponseSignatureRequiredAvailable(card);
        }

        initFormalizedVariables();
    }

    /**
     * Example: a key absent from params gives defaultValue, "TRUE" gives true and "yes" gives
     * false.
     */
    protected Boolean getBooleanParam(Map<String, Object> params, String paramName, Boolean defaultValue) {
        Boolean value = getBooleanParam(params, paramName);
        return value == null ? defaultValue : value;
    }

    protected Boolean getBooleanParam(Map<String, Object> params, String paramName) {
        // The cast means a non-String value under this key throws ClassCastException.
        String valueStr = (String) params.get(paramName);
        return valueStr == null ? null : Boolean.valueOf(valueStr);
    }

    protected void initFormalizedVariables() {
        cardHasFormalizedDocuments = isFormalizedDocumentsExists();
        cardHasNonFormalizedDocuments = isNonFormalizedDocumentsExists();
    }

    /**
     * A package with no child documents cannot be sent; single documents always qualify.
     */
    protected boolean isDocSupportSendToEdm() {
        if (isPackageDoc) {
            return childDocs.size() > 0;
        } else {
            return true;
        }
    }

    protected boolean isSendToEdmEnabled() {
        // Every condition must hold: integration licensed, something to send, card not inbound
        // from EDM, card a Doc, and the Doc not inside a package.
        return licensingService.getLegalDocIntegrationEnabled()
                && isDocSupportSendToEdm()
                && !((TsCard) card).getEdmInbound()
                && isDoc
                && ((Doc) card).getPackageDoc() == null;
    }

    protected void initEdmSendingOption() {
        boolean sendToEdmEnabled = isSendToEdmEnabled();
        // When the layout has no pane, the listener and the default value setup are skipped
        // entirely.
        if (sendToEdmPane != null) {

            // A preset true value is cleared when sending is not allowed, so a hidden option
            // cannot stay switched on.
            if (!sendToEdmEnabled && Boolean.TRUE.equals(sendToEdm.getValue())) {
                sendToEdm.setValue(false);
            }

            sendToEdmPane.setVisible(sendToEdmEnabled);

            // The listener keeps later toggles in sync, and the direct call covers the current
            // value.
            sendToEdm.addValueChangeListener(e -> refreshResponseSignRequiredVisibility());
            refreshResponseSignRequiredVisibility();
            setDefaultResponseSignRequiredValue();
        }
    }

    protected boolean isResponseSignRequiredVisibile() {
        // Example: box checked, every document non-formalized and the service reports availability
        // gives visible; any formalized document hides the field.
        return isSendToEdm()
                && !cardHasFormalizedDocuments
                && isResponseSignRequiredAvailable;
    }

    protected void refreshResponseSignRequiredVisibility() {
        boolean visible = isResponseSignRequiredVisibile();
        responseSignatureRequired.setVisible(visible);
        responseSignatureRequiredLabel.setVisible(visible);
    }

    protected void setDefaultResponseSignRequiredValue() {
        // A default is filled only while the variable has no value, so an existing choice is kept.
        if (varsDs.getItem().getValue("responseSignatureRequired") == null) {
            if (isPackageDoc) {
                responseSignatureRequired.setValue(legalDocIntegrationService.getDefaultResponseSignatureRequiredValue(childDocs));
            } else {
                responseSignatureRequired.setValue(legalDocIntegrationService.getDefaultResponseSignatureRequiredValue(card));
            }
            
        }
    }

    @Override
    protected boolean validated() {
        // EDM checks run only after base validation passes.
        return super.validated() && validateSendingToEdmCard();
    }

    @Override
    protected boolean doCommit() {
        // When the background task starts, the false returned here makes doCommit fail;
        // commitTaskDone closes the form once the task succeeds.
        return super.doCommit() && commitSendingToEdmData();
    }

    protected boolean commitSendingToEdmData() {
        if (isSendToEdm()) {
            setSignerRoleProcessVariable();
            // The loop variable shadows the card field and walks every document that will be sent.
            for (Card card : getAllDocs()) {
                if (card instanceof Doc) {
                    legalDocIntegrationService.fillEdmReceivingMethod(card);
                }
            }

            // Checked before anything is cleared: drafts and sending infos are removed only when
            // they were not prepared for the current signer.
            boolean isAlreadyPrepared = isAlreadyPreparedForTheSigner();

            if (!isAlreadyPrepared) {
                clearPreviousEdmSendingInfos();
            }
            // Runs on both paths below; for a non-package card it does nothing.
            resetDocsLgiSigningStatus();

            // Example: formalized documents, signingPreparation true and not prepared starts the
            // task and returns false; any other combination sets the variable and returns true.
            if (cardHasFormalizedDocuments
                    && signingPreparation
                    && !isAlreadyPrepared) {

                startCommitTask();

                return false;
            } else {
                // The stored value is signingPreparation || !cardHasFormalizedDocuments ||
                // isAlreadyPrepared; signingPreparation false with unprepared formalized documents
                // stores false.
                setSigningPreparationProcessVariable(isAlreadyPrepared);

                return true;
            }
        }
        return true;
    }

    protected boolean isAlreadyPreparedForTheSigner() {
        CardRole signerCardRole = getSignerCardRole();
        // Without a signer role or its user nothing counts as prepared, so earlier sending info
        // gets cleared.
        if (signerCardRole == null || signerCardRole.getUser() == null) {
            return false;
        }

        if (isPackageDoc) {
            return legalDocIntegrationService.isPackageDocAlreadyPreparedForTheSigner(card, signerCardRole.getUser());
        } else {
            return legalDocIntegrationService.isDocumentAlreadyPreparedForTheSigner(card, signerCardRole.getUser());
        }
    }

    protected void clearPreviousEdmSendingInfos() {
        legalDocIntegrationService.deleteDraftUnsafe(card);
        legalDocIntegrationService.clearEdmSendingInfos(card);
    }

    protected void resetDocsLgiSigningStatus() {
        if (isPackageDoc) {
            // Only documents whose statuses change are collected, and they are committed together;
            // an empty context is still committed.
            CommitContext commitContext = new CommitContext();
            for (Card card : getAllDocs()) {
                if (card instanceof Doc) {
                    Doc doc = (Doc) card;
                    boolean toCommit = false;

                    // The incoming status is always REQUIRED, while the outgoing status follows
                    // lgiSignRequired: true gives REQUIRED and false gives NOT_REQUIRED.
                    if (!DocLgiSigningStatus.REQUIRED.equals(doc.getLgiSigningInStatus())) {
                        doc.setLgiSigningInStatus(DocLgiSigningStatus.REQUIRED);
                        toCommit = true;
                    }

                    if (doc.getLgiSignRequired()
                            && !DocLgiSigningStatus.REQUIRED.equals(doc.getLgiSigningOutStatus())) {
                        doc.setLgiSigningOutStatus(DocLgiSigningStatus.REQUIRED);
                        toCommit = true;
                    } else if (!doc.getLgiSignRequired()
                            && !DocLgiSigningStatus.NOT_REQUIRED.equals(doc.getLgiSigningOutStatus())) {
                        doc.setLgiSigningOutStatus(DocLgiSigningStatus.NOT_REQUIRED);
                        toCommit = true;
                    }

                    if (toCommit) {
                        commitContext.getCommitInstances().add(doc);
                    }
                }
            }

            getDsContext().getDataSupplier().commit(commitContext);
        }
    }

    protected void startCommitTask() {
        BackgroundTask backgroundTask = createCommitTask();
        // The progress total is the child count for a package and 1 otherwise.
        BackgroundWorkProgressWindow.show(
                backgroundTask,
                getMessage("documentProcessingTitle"),
                getMessage("documentProcessingMessage"),
                isPackageDoc ? childDocs.size() : 1,
                false,
                true
        );
    }

    protected long getCommitTaskTimeout() {
        return COMMIT_TASK_DEFAULT_TIMEOUT;
    }

    protected BackgroundTask createCommitTask() {
        // subscriberEdm comes from validateEdmSubscriber; this path runs only with formalized
        // documents, which is exactly when that validation loads it.
        return new EdmSendingTransitionCommitTask(
                getCommitTaskTimeout(),
                TimeUnit.MINUTES,
                this,
                notifications,
                isPackageDoc,
                card,
                subscriberEdm,
                getSignerCardRole()
        );
    }

    public void commitTaskDone(Boolean result) {
        // A null or false result leaves the form open. On this path signingPreparation is true, so
        // the stored variable becomes true.
        if (BooleanUtils.isTrue(result)) {
            setSigningPreparationProcessVariable(false);

            close("commit", true);
        }
    }

    public void commitTaskCanceled() {
        showNotification(getMessage("processingCanceledMessage"), Frame.NotificationType.ERROR);
    }

    /**
     * Like commitTaskHandleException, it only notifies and returns false.
     */
    public boolean commitTaskHandleTimeoutException() {
        showNotification(getMessage("timedOutErrorMessage"), Frame.NotificationType.ERROR);
        return false;
    }

    public boolean commitTaskHandleException(Exception ex) {
        showNotification(getMessage("processingErrorMessage"), Frame.NotificationType.ERROR);
        return false;
    }

    protected void setSignerRoleProcessVariable() {
        // With a blank role code no variable is written, and any existing value stays.
        if (StringUtils.isBlank(signerRole)) {
            return;
        }

        putProcessVariable("signerRole", signerRole);
    }

    protected void setSigningPreparationProcessVariable(boolean isAlreadyPrepared) {
        putProcessVariable("edmSendingSigningPrepared", signingPreparation || !cardHasFormalizedDocuments || isAlreadyPrepared);
    }

    @Override
    protected void putProcessVariable(String key, Object value) {
        // Each call sends a single-entry map.
        Map<String, Object> processVariables = Maps.newHashMap();
        processVariables.put(key, value);
        setProcessVariables(processVariables);
    }

    @Override
    protected void setProcessVariables(Map<String, Object> variables) {
        setProcessVariables(card, variables);
    }

    @Override
    protected void setProcessVariables(Card card, Map<String, Object> variables) {
        // Before a process exists, variables gather in the card's initial map, which is created on
        // first use and merged afterwards, so a repeated key keeps its last value. Once a process
        // exists they go straight to the workflow service.
        if (card.getJbpmProcessId() == null) {
            if (card.getInitialProcessVariables() == null) {
                card.setInitialProcessVariables(new HashMap<>(variables));
            } else {
                card.getInitialProcessVariables().putAll(variables);
            }
        } else {
            wfService.setProcessVariables(card, variables);
        }
    }

    protected boolean validateSendingToEdmCard() {
        if (!isSendToEdm()) {
            return true;
        }

        // These calls re-query the service rather than reading the cached flags.
        if (isFormalizedDocumentsExists() && !validateFormalizedDocument()) {
            return false;
        }

        if (isNonFormalizedDocumentsExists() && !validateNonFormalizedDocument()) {
            return false;
        }

        return true;
    }

    protected boolean validateFormalizedDocument() {
        // Order matters: validateSignerPermission uses subscriberEdm and the signer user, which
        // the two earlier checks prove are non-null.
        return validateEdmSubscriber()
                && validateSigner()
                && validateSignerPermission();
    }

    protected boolean validateEdmSubscriber() {
        subscriberEdm = legalDocIntegrationService.loadEdmSubscriber(card);

        if (subscriberEdm == null) {
            showNotification(getMessage("noEdmSubscriberAssigned"), Frame.NotificationType.WARNING);
            return false;
        }

        return true;
    }

    protected boolean validateSigner() {
        CardRole signersCardRole = getSignerCardRole();
        if (signersCardRole == null || signersCardRole.getUser() == null) {
            showNotification(getMessage("noEdmSignersAssigned"), Frame.NotificationType.WARNING);
            return false;
        }
        return true;
    }

    protected boolean validateSignerPermission() {
        CardRole signersCardRole = getSignerCardRole();
        Set<EdmDocumentFormat> edmDocumentFormats = getCardFormalizedEdmDocumentFormats();

        // An empty format set skips the permission check.
        if (edmDocumentFormats.size() > 0
                && !legalDocIntegrationService.checkOutgoingFormalizedDocumentsSignerPermission(
                subscriberEdm.getOperatorEdm(),
                signersCardRole.getUser(),
                edmDocumentFormats
        )) {
            showNotification(getMessage("edmSignerHasNoPermissions"), Frame.NotificationType.WARNING);
            return false;
        }

        return true;
    }

    protected List<? extends Card> getAllDocs() {
        // A single card is wrapped in a new list; a package returns the childDocs list itself.
        return isPackageDoc ? childDocs : Lists.newArrayList(card);
    }

    protected List<Card> getNonFormalizedDocuments() {
        List<Card> resList = new ArrayList<>();

        for (Card doc : getAllDocs()) {
            if (EdmDocumentFormat.NON_FORMALIZED.equals(legalDocIntegrationService.getEdmDocumentFormat(doc))) {
                resList.add(doc);
            }
        }
        return resList;
    }

    protected boolean isNonFormalizedDocumentsExists() {
        for (Card doc : getAllDocs()) {
            if (EdmDocumentFormat.NON_FORMALIZED.equals(legalDocIntegrationService.getEdmDocumentFormat(doc))) {
                return true;
            }
        }
        return false;
    }

    protected boolean isFormalizedDocumentsExists() {
        for (Card doc : getAllDocs()) {
            // Anything other than NON_FORMALIZED counts as formalized, including a null format.
            if (!EdmDocumentFormat.NON_FORMALIZED.equals(legalDocIntegrationService.getEdmDocumentFormat(doc))) {
                return true;
            }
        }
        return false;
    }

    protected Set<EdmDocumentFormat> getCardFormalizedEdmDocumentFormats() {
        Set<EdmDocumentFormat> resultSet = new HashSet<>();
        for (EdmDocumentFormat edmDocumentFormat : getCardEdmDocumentFormats()) {
            if (!EdmDocumentFormat.NON_FORMALIZED.equals(edmDocumentFormat)) {
                resultSet.add(edmDocumentFormat);
            }
        }
        return resultSet;
    }

    protected Set<EdmDocumentFormat> getCardEdmDocumentFormats() {
        Set<EdmDocumentFormat> resultSet = new HashSet<>();
        if (isPackageDoc) {
            for (Doc doc : childDocs) {
                resultSet.add(
                        legalDocIntegrationService.getEdmDocumentFormat(doc)
                );
            }
        } else {
            resultSet.add(
                    legalDocIntegrationService.getEdmDocumentFormat(card)
            );
        }
        return resultSet;
    }

    protected CardRole getSignerCardRole() {
        if (signerRole == null) {
            return null;
        }

        CardRole signersCardRole = null;
        // If several roles share the code, the last one in datasource order wins.
        for (CardRole item : cardRolesDs.getItems()) {
            if (signerRole.equals(item.getCode())) {
                signersCardRole = item;
            }
        }

        return signersCardRole;
    }

    protected boolean validateNonFormalizedDocument() {
        for (Card doc : getNonFormalizedDocuments()) {
            // Stops at the first non-blank message and shows only that message.
            String errorMessage = legalDocIntegrationService.validateNonformalizedCardToSending(doc);

            if (StringUtils.isNotBlank(errorMessage)) {
                showNotification(errorMessage, Frame.NotificationType.ERROR);
                return false;
            }
        }
        return true;
    }

    protected boolean isSendToEdm() {
        // A null value or a missing checkbox counts as not sending.
        return sendToEdm != null && Boolean.TRUE.equals(sendToEdm.getValue());
    }
}
