/*
 * Lets a user digitally sign a card's attachments, and optionally some card properties, while
 * entering a resolution, then stores the signature with the workflow. init loads the card and its
 * EDM signature details, decides whether signing is required and whether it is offered, and
 * reloads the card, plus its child documents when the card is a package document. The sign action
 * picks a signing mechanism from the user's setting and hands this form over as the
 * DataSignatureHandler, or passes the KazakhstanDS result straight to saveSignatures. getOpenData
 * builds the "id:hash" payload that signers receive, and saveSignatures takes back the
 * "id:signature" output. commitAndClose refuses to commit a required but missing signature, and
 * onCommit writes the signature into process variables and persists the EDM details.
 */
package com.telsaria.thesis.web.ui.signature;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.Dialogs;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.ExternalDocEditingService;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.DocLgiSigningStatus;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.thesis.cryptopro.web.cryptopro.SignatureWindowListener;
import com.telsaria.thesis.cryptopro.web.kazakhstands.KazakhstanDSJavaScriptComponent;
import com.telsaria.thesis.web.ui.simpledoc.SimpleDocResolutionForm;
import com.telsaria.thesis.web.ui.tools.SignatureActionsTools;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.vaadin.ui.AbstractOrderedLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements DataSignatureHandler so signing windows can read the data to sign through getOpenData
 * and return the result through saveSignatures.
 */
public class ResolutionSignatureForm<T extends TsCard> extends SimpleDocResolutionForm implements DataSignatureHandler {

    protected Log log = LogFactory.getLog(ResolutionSignatureForm.class);

    @Inject
    protected Button signBtn;
    @Inject
    protected ClientConfiguration configuration;

    @Inject
    protected SignatureService signatureService;
    @Inject
    protected WfService wfService;
    @Inject
    protected UserSession userSession;
    @Inject
    protected SignatureActionsTools signatureActionsTools;
    @Inject
    protected ComponentsFactory componentsFactory;
    @Inject
    protected LicensingService licensingService;
    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;
    @Inject
    protected ProcessInfoService processInfoService;
    @Inject
    protected PackageDocService packageDocService;
    @Inject
    protected ExternalDocEditingService externalDocEditingService;
    @Inject
    protected Dialogs dialogs;
    @Inject
    protected MetadataTools metadataTools;

    /**
     * True only when signatures are enabled and there is something to sign; it decides whether the
     * sign button is shown and whether onCommit stores anything.
     */
    protected boolean useSignature;
    /**
     * When true, ready closes the form if there is nothing to sign, and commitAndClose refuses to
     * commit until outputData is set.
     */
    protected boolean signatureRequired;
    /**
     * Card properties covered by the card hash; sent joined with ';' in getOpenData and left empty
     * unless card signing stays enabled.
     */
    protected List<String> signedProperties = new ArrayList<>();
    protected T card;
    /**
     * Forced back to false in init when the card has no signed properties.
     */
    protected Boolean signCard = false;
    protected EdmSignatureDetails edmSignatureDetails;
    /**
     * Raw signer output; it stays null until saveSignatures runs, so it doubles as the "already
     * signed" flag.
     */
    protected String outputData;
    protected boolean reopenEditor;
    protected boolean isPackageDoc;
    /**
     * Stays null unless the card is a package document, in which case reloadCard fills it.
     */
    protected List<Doc> childDocs = null;
    /**
     * EDM signature details of each child document, keyed by the child document's id.
     */
    protected Map<UUID, EdmSignatureDetails> docsEdmSignatureDetails;
    /**
     * Fresh copy of the card in the "edit" view; attachments and the card hash are read from it
     * rather than from the passed card.
     */
    protected T reloadedCard;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // The "card" parameter is mandatory; the cast to T is unchecked.
        card = (T) params.get("card");
        if (card == null) {
            throw new IllegalArgumentException("card is null");
        }
        // Must be set before reloadCard, because it decides whether child documents and their EDM
        // details are loaded.
        isPackageDoc = (card instanceof PackageDoc);
        edmSignatureDetails = legalDocIntegrationService.loadEdmSignatureDetails(card);
        signatureRequired = isSignatureRequiredForEdm(params);
        // Boolean.valueOf on a missing parameter gives false, so card signing is off unless
        // "signCard" is "true" in any case.
        this.signCard = Boolean.valueOf((String) params.get("signCard"));
        reopenEditor = "true".equalsIgnoreCase((String) params.get("reopenEditor"));
        if (signCard) {
            SignatureService ss = (SignatureService) AppBeans.get("docflow_SignatureService");
            signedProperties = ss.getSignedProperties(card);
            // With no properties to sign, a card hash would cover nothing, so card signing is
            // turned off.
            if (signedProperties.isEmpty())
                signCard = false;
        }
        // Has to run before isUseSignature, since getSignableAttachments reads reloadedCard and
        // childDocs.
        reloadCard();
        useSignature = isUseSignature();

        addAction(createSignAction());
    }

    protected boolean isUseSignature() {
        // True only when the signature service enables signatures and either the card itself or at
        // least one attachment is to be signed.
        return (signatureService.getUseSignature() && (signCard || !getSignableAttachments().isEmpty()));
    }

    protected void reloadCard() {
        reloadedCard = getDsContext().getDataSupplier().reload(card, "edit");
        if (isPackageDoc) {
            // Child documents come in the "edm-processing" view; their EDM details are loaded
            // right after.
            childDocs = packageDocService.getDocumentsByPackageDoc(card.getId(),
                    "edm-processing");
            initDocsEdmSignatureDetails();
        }
    }

    /**
     * Keys each details entry by the id of its card; if two entries belong to one document, the
     * later one overwrites the earlier.
     */
    protected void initDocsEdmSignatureDetails() {
        docsEdmSignatureDetails = new HashMap<>();
        List<EdmSignatureDetails> edmSignatureDetailsList =
                legalDocIntegrationService.loadEdmSignatureDetailsList(childDocs);
        for (EdmSignatureDetails docEdmSignatureDetails : edmSignatureDetailsList) {
            docsEdmSignatureDetails.put(docEdmSignatureDetails.getCard().getId(), docEdmSignatureDetails);
        }
    }

    protected boolean isSignatureRequiredForEdm(Map<String, Object> params) {
        // Example: a "signatureRequired" parameter of "TRUE" gives true and short-circuits the
        // process check; a missing parameter falls through to it.
        return Boolean.valueOf((String) params.get("signatureRequired")) ||
                isEdmSendingSignatureRequired();
    }

    protected boolean isEdmSendingSignatureRequired() {
        // Returns true only when the process variable sendToEdm is Boolean.TRUE and signerRole is
        // one of the card role codes of the current state; for example signerRole "X" with current
        // roles ["X","Y"] gives true, and a missing signerRole gives false.
        Map<String, Object> processVariables = wfService.getProcessVariables(card);
        boolean cardInEdmSendingProcess = Boolean.TRUE.equals(processVariables.get("sendToEdm"));
        String signerRoleCode = (String) processVariables.get("signerRole");
        if (cardInEdmSendingProcess && signerRoleCode != null) {
            List<String> currentStateCardRoleCodes = processInfoService.getCurrentStateCardRoleCodes(card);
            return currentStateCardRoleCodes.contains(signerRoleCode);
        } else {
            return false;
        }
    }

    protected Action createSignAction() {
        return new SignAction();
    }

    @Override
    public void ready() {
        super.ready();
        // When a signature is required, the form closes at once with an error if nothing can be
        // signed; for a package document every child document must own at least one signable
        // attachment.
        if (signatureRequired) {
            List<? extends CardAttachment> signableAttachments = getSignableAttachments();
            boolean attachmentsExists = true;
            if (signableAttachments.isEmpty()) {
                attachmentsExists = false;
                showNotification(
                        getMessage("signableAttachmentsIsAbsent"),
                        NotificationType.ERROR);
            } else if (isPackageDoc) {
                for (Doc doc : childDocs) {
                    // Attachments are matched to a document through the id of the attachment's
                    // card; the loop stops at the first document without one, so only one error is
                    // shown.
                    if (!signableAttachments.stream().anyMatch(a -> doc.getId().equals(a.getCard().getId()))) {
                        attachmentsExists = false;
                        showNotification(
                                String.format(
                                        getMessage("signableAttachmentsIsAbsentForCard"),
                                        metadataTools.getInstanceName(doc)),
                                NotificationType.ERROR);
                        break;
                    }
                }
            }
            if (!attachmentsExists) {
                close("close");
            }
        }
    }

    @Override
    public Map<String, String> getOpenData(@Nullable String hashAlgorithmValue) {
        Map<String, String> params = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (CardAttachment attachment : getSignableAttachments()) {
            String hash = signatureService.getHash(attachment.getFile(), hashAlgorithmValue);
            sb.append(attachment.getId()).append(":").append(hash).append(',');
        }

        if (BooleanUtils.isTrue(signCard)) {
            String hash = signatureService.getHash(reloadedCard, hashAlgorithmValue);
            sb.append("card:").append(hash);
        }
        params.put("signedProperties", StringUtils.join(signedProperties, ';'));
        // Removes the trailing comma left when the card itself is not signed, so "a1:h1,a2:h2,"
        // becomes "a1:h1,a2:h2".
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }

        String isEnabled = AppContext.getProperty("thesis.assistant.useWebSocket");
        // When the property is absent or "true", the payload is URL-encoded as UTF-8, so ':' and
        // ',' arrive as %3A and %2C; any other value sends it raw.
        if (isEnabled == null || Boolean.parseBoolean(isEnabled)) {
            try {
                params.put("inputData", URLEncoder.encode(sb.toString(), StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by the platform; on failure the error is only logged
                // and inputData is left out.
                log.error(e.getMessage(), e);
            }
        } else {
            params.put("inputData", sb.toString());
        }
        return params;
    }

    /**
     * Collects attachments flagged for signing plus the attachment named in the EDM signature
     * details, which is added even when it is not flagged; for a package document the list spans
     * every child document.
     */
    protected List<? extends CardAttachment> getSignableAttachments() {
        List<CardAttachment> signableAttachments = Lists.newArrayList();
        if (isPackageDoc) {
            for (Doc doc : childDocs) {
                for (CardAttachment attachment : doc.getAttachments()) {
                    // Assumes every attachment is a ThesisCardAttachment; a null sign flag counts
                    // as false.
                    if (BooleanUtils.isTrue(((ThesisCardAttachment) attachment).getSign())) {
                        signableAttachments.add(attachment);
                    }
                }
                EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());
                CardAttachment edmSignatureDetailsAttachment = getEdmSignatureDetailsAttachment(edmSignatureDetails, doc);
                // The contains check stops the EDM attachment from being listed twice when it is
                // also flagged for signing.
                if (edmSignatureDetailsAttachment != null && !signableAttachments.contains(edmSignatureDetailsAttachment)) {
                    signableAttachments.add(edmSignatureDetailsAttachment);
                }
            }
        } else {
            for (CardAttachment attachment : reloadedCard.getAttachments()) {
                if (BooleanUtils.isTrue(((ThesisCardAttachment) attachment).getSign())) {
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

    /**
     * Finds the EDM attachment among the reloaded card's attachments by id, so the reloaded
     * instance is returned; null when there are no details, no attachment, or no match.
     */
    protected CardAttachment getEdmSignatureDetailsAttachment() {
        if (edmSignatureDetails != null && edmSignatureDetails.getAttachment() != null) {
            return Iterables.tryFind(
                    reloadedCard.getAttachments(),
                    new Predicate<CardAttachment>() {
                        @Override
                        public boolean apply(CardAttachment input) {
                            return input.getId().equals(edmSignatureDetails.getAttachment().getId());
                        }
                    }
            ).orNull();
        } else {
            return null;
        }
    }

    /**
     * Same lookup against the given card and details, used for each child document of a package
     * document.
     */
    protected CardAttachment getEdmSignatureDetailsAttachment(EdmSignatureDetails edmSignatureDetails, Card card) {
        if (edmSignatureDetails != null && edmSignatureDetails.getAttachment() != null) {
            return Iterables.tryFind(
                    card.getAttachments(),
                    new Predicate<CardAttachment>() {
                        @Override
                        public boolean apply(CardAttachment input) {
                            return input.getId().equals(edmSignatureDetails.getAttachment().getId());
                        }
                    }
            ).orNull();
        } else {
            return null;
        }
    }

    @Override
    public void saveSignatures(String signedData) {
        outputData = signedData;
        Label signatureLab = (Label) getComponent("signatureLab");
        signatureLab.setValue(getMessage("resolutionSignatureForm.signLab"));
        signBtn.setEnabled(false);
        if (edmSignatureDetails != null && edmSignatureDetails.getAttachment() != null) {
            // Example: with signedData "a1:s1,card:s2" and an EDM attachment whose id is a1, the
            // stored signature is "s1".
            edmSignatureDetails.setSignature(getSignatureForAttachment(edmSignatureDetails.getAttachment(), signedData));
        }
        if (isPackageDoc) {
            // Child details whose attachment is absent from signedData get a null signature and
            // are skipped later by onCommit.
            for (EdmSignatureDetails docEdmSignatureDetail : docsEdmSignatureDetails.values()) {
                if (docEdmSignatureDetail.getAttachment() != null) {
                    docEdmSignatureDetail.setSignature(
                            getSignatureForAttachment(docEdmSignatureDetail.getAttachment(), signedData));
                }
            }
        }
    }

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
        // The sign button is hidden when signing is not offered or when the inherited assignment
        // map holds more than one entry.
        if (!useSignature
                || (cardAssignmentInfoMap != null && (cardAssignmentInfoMap.size() > 1))) {
            signBtn.setVisible(false);
        }
    }

    @Override
    protected void commitAndClose() {
        // Returning here keeps the form open so the user can still sign.
        if (signatureRequired && outputData == null) {
            showNotification(getMessage("signatureRequired"), Frame.NotificationType.ERROR);
            return;
        }
        super.commitAndClose();
    }

    @Override
    protected void onCommit() {
        if (useSignature && outputData != null) {
            // The variable name carries the user session id; the raw output is passed as a char
            // array.
            Map vars = Collections.singletonMap("signature:session=" + userSession.getId(), outputData.toCharArray());
            wfService.setProcessVariables(card, vars);
            if (isPackageDoc) {
                // One commit context saves all child EDM details and status changes together.
                CommitContext commitContext = new CommitContext();
                for (Doc doc : childDocs) {
                    EdmSignatureDetails docEdmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());
                    // Only details that actually received a signature are saved, with the
                    // resolution comment attached.
                    if (docEdmSignatureDetails != null && StringUtils.isNotBlank(docEdmSignatureDetails.getSignature())) {
                        docEdmSignatureDetails.setSignatureComment(getComment());
                        commitContext.getCommitInstances().add(docEdmSignatureDetails);
                        // a document whose signing was required is now marked as signed
                        if (DocLgiSigningStatus.REQUIRED.equals(doc.getLgiSigningInStatus())) {
                            doc.setLgiSigningInStatus(DocLgiSigningStatus.SIGNED);
                            commitContext.getCommitInstances().add(doc);
                        }
                    }
                }
                getDsContext().getDataSupplier().commit(commitContext);
            } else if (edmSignatureDetails != null && StringUtils.isNotBlank(edmSignatureDetails.getSignature())) {
                edmSignatureDetails.setSignatureComment(getComment());
                getDsContext().getDataSupplier().commit(edmSignatureDetails);
            }
        }
    }

    protected class SignAction extends AbstractAction {

        protected SignAction() {
            super("signAction");
        }

        @Override
        public void actionPerform(Component component) {
            List<? extends CardAttachment> signableAttachments = getSignableAttachments();
            // When any signable attachment has an active online editing session the user must
            // confirm first; OK signs, Cancel does nothing.
            if (externalDocEditingService.isActiveSessionExists(signableAttachments)) {
                dialogs.createOptionDialog()
                        .withCaption(getMessage("confirmation"))
                        .withMessage(getMessage("isAttachmentWithActiveOnlineEditingSessionsSigningWarning"))
                        .withActions(
                                new DialogAction(DialogAction.Type.OK) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        executeSign();
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL)
                        ).show();
            } else {
                executeSign();
            }
        }

        public void executeSign() {
            // The user's signature type setting chooses the mechanism, and CryptoPro and
            // KazakhstanDS also need their licence flag; "standard" goes through
            // signatureActionsTools, and any other value, or an unlicensed provider, does nothing.
            if ("CryptoPro".equals(signatureService.getUserSignatureTypeSetting())
                    && licensingService.getCryptoProIntegrationEnabled()) {
                CryptoProSignatureWindow window = (CryptoProSignatureWindow) openWindow(
                        "cryptoPro", WindowManager.OpenType.DIALOG);
                window.setDataSignatureHandler(ResolutionSignatureForm.this);
            } else if ("KazakhstanDS".equals(signatureService.getUserSignatureTypeSetting())
                    && licensingService.getKazakhstanDSIntegrationEnabled()) {
                // The component gets getOpenData(null), meaning no hash algorithm is named, and
                // passes its result to saveSignatures; the certificate list and error callbacks
                // are ignored.
                KazakhstanDSJavaScriptComponent jsComponent = new KazakhstanDSJavaScriptComponent(
                        new SignatureWindowListener() {
                            @Override
                            public void certListLoaded(Map<String, Object> certListOptionsMap) {
                            }

                            @Override
                            public void dataSigned(String signedData) {
                                saveSignatures(signedData);
                            }

                            @Override
                            public void error() {
                            }
                        }, getOpenData(null));
                ((AbstractOrderedLayout) WebComponentsHelper.unwrap(ResolutionSignatureForm.this))
                        .addComponent(jsComponent);
            } else {
                if ("standard".equals(signatureService.getUserSignatureTypeSetting())) {
                    signatureActionsTools.signData(ResolutionSignatureForm.this, ResolutionSignatureForm.this);
                }
            }
        }
    }

    @Override
    public boolean close(String actionId) {
        if (actionId.equals("commit")) {
            // A commit close is forced, and only if the window really closed is the card editor
            // reopened.
            boolean close = super.close(actionId, true);
            if (close && reopenEditor) {
                reopenEditor();
            }
            return close;
        } else {
            // Any other action also closes with the force flag set.
            return super.close(actionId, true);
        }
    }

    protected void reopenEditor() {
        // The callable is read from the window parameter "reopenCardEditorCallable"; when absent
        // nothing happens, and any exception it throws is rethrown as a RuntimeException whose
        // message is the stack trace.
        Callable callable = (Callable) frame.getContext().getParamValue("reopenCardEditorCallable");
        if (callable != null) {
            try {
                callable.call();
            } catch (Exception e) {
                throw new RuntimeException(ExceptionUtils.getStackTrace(e));
            }
        }
    }

    @Nullable
    protected String getSignatureForAttachment(CardAttachment cardAttachment, String signedData) {
        if (cardAttachment == null) {
            return null;
        }
        for (String signature : signedData.split(",")) {
            String[] parts = signature.split(":");
            String signedEntityId = parts[0];
            if (cardAttachment.getId().toString().equalsIgnoreCase(signedEntityId)) {
                return parts[1];
            }
        }
        return null;
    }
}
