/*
 * Lets the user send one of a card's attachments to an EDM subscriber together with a chosen
 * internal signature. When the dialog is ready it fills the subscriber, attachment and signer
 * pickers. Changing the attachment rebuilds the signer options from a per-attachment cache that
 * holds each user's latest signature. On commit it validates the form and the card, and finds the
 * selected signer's signature text in the attachment's signatures XML. It then records the
 * signature details and a new sending record through the integration service before the parent
 * commit runs.
 */
package com.telsaria.thesis.web.ui.legaldoc.forms;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.SignatureEntity;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessMenuAction;
import com.telsaria.thesis.web.ui.simpledoc.SimpleDocResolutionForm;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class EdmSendingForm extends SimpleDocResolutionForm {

    /**
     * Must match the text of each signatureEntry date, because the parsed value is compared for
     * exact equality with the selected signer's date.
     */
    protected static final String DATE_FMT = "yyyy-MM-dd HH:mm:ss";

    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;
    @Inject
    protected CardAttachmentTools cardAttachmentTools;
    @Inject
    protected WfService wfService;

    @Inject
    protected LookupField edmSubscriber;
    @Inject
    protected LookupField<CardAttachment> attachment;
    @Inject
    protected LookupField<SignatureEntity> signer;
    @Inject
    protected Label responseSignLabel;
    @Inject
    protected CheckBox responseSignRequired;

    @Inject
    protected CollectionDatasource<SubscriberEdm, UUID> edmSubscribersDs;

    @Inject
    protected SignatureService signatureService;

    /**
     * Keyed by attachment for the life of the dialog and never cleared, so selecting an attachment
     * again reuses its first computed signer list.
     */
    protected Map<Attachment, List<SignatureEntity>> signersListByAttachmentCache = new HashMap<>();

    /**
     * User holding the card role named by the "signerRole" parameter, or null when the parameter
     * is blank or no role matches.
     */
    protected User defaultSigner;


    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        getDialogOptions().setWidthAuto();
        defaultSigner = getUserInRole((String) params.get("signerRole"));
    }

    protected User getUserInRole(String signerRole) {
        if (StringUtils.isBlank(signerRole))
            return null;

        // The first role in the card's list whose code matches wins, even if several roles share
        // that code.
        for (CardRole cardRole : card.getRoles()) {
            if (cardRole.getCode().equals(signerRole))
                return cardRole.getUser();
        }

        return null;
    }

    @Override
    public void ready() {
        super.ready();
        // A set assignment map marks the form as disabled: a warning is shown and the dialog
        // closes, but the initialization calls below still run.
        if (cardAssignmentInfoMap != null) {
            showNotification(messages.getMessage(ProcessMenuAction.class,"processMenu.msg.disabled"), Frame.NotificationType.WARNING);
            close("close", true);
        }
        initEdmSubscriber();
        initAttachments();
        initSignerOptions();
        initResponseSignatureRequired();
    }

    protected void initEdmSubscriber() {
        // Refreshed first so that getItem can return the loaded instance matching the default
        // subscriber's id.
        edmSubscribersDs.refresh();
        SubscriberEdm defaultEdmSubscriber = legalDocIntegrationService.loadEdmSubscriber(card);

        if (defaultEdmSubscriber != null) {
            //Prefer the subscriber instance loaded in the datasource over the default one
            edmSubscriber.setValue(MoreObjects.firstNonNull(edmSubscribersDs.getItem(defaultEdmSubscriber.getId()), defaultEdmSubscriber));
        }
    }

    /**
     * Attachments of these types are removed from the attachment picker's options.
     */
    protected List<String> getDisabledAttachmentTypes() {
        return Lists.newArrayList("AttachmentType.outgoingFD", "AttachmentType.incomingFD", "AttachmentType.buyerTitle",
                "AttachmentType.signatureRejection", "AttachmentType.FDPrintForm", "AttachmentType.incomingBuyerTitle",
                "AttachmentType.incomingSignatureRejection", "AttachmentType.edmArchive");
    }

    protected void initAttachments() {
        // Yields one attachment per map key, so each attachment appears once in the picker rather
        // than once per version.
        Map<UUID, CardAttachment> lastOrMainVersions =
                cardAttachmentTools.getLastOrMainVersion(card.getAttachments(), true);

        List<CardAttachment> filteredAttachmentsList =
                cardAttachmentTools.filterByAttachType(lastOrMainVersions.values(), getDisabledAttachmentTypes(), false);
        ArrayList<CardAttachment> attachmentsList = Lists.newArrayList(filteredAttachmentsList);
        attachment.setOptionsList(attachmentsList);
        // Preselection: a sole option is chosen, otherwise the sole main attachment. With three
        // options of which one is main, that one is chosen; with zero or two or more main
        // attachments, nothing is chosen.
        if (attachmentsList.size() == 1) {
            attachment.setValue(attachmentsList.get(0));
        } else {
            List<CardAttachment> mainAttachments = getMainAttachments(attachmentsList);
            if (mainAttachments.size() == 1)
                attachment.setValue(mainAttachments.get(0));
        }
    }

    protected void initSignerOptions() {
        //noinspection unchecked
        attachment.addValueChangeListener(e -> {
            if (ObjectUtils.notEqual(e.getPrevValue(), e.getValue()))
                refreshSignerOptions();
        });
        refreshSignerOptions();
    }

    protected void initResponseSignatureRequired() {
        // Only a process variable equal to Boolean TRUE checks the box; a missing or non-Boolean
        // value leaves it unchecked.
        responseSignRequired.setValue(Boolean.TRUE.equals(wfService.getProcessVariables(card).get("responseSignatureRequired")));
        // Hiding the controls does not reset the value, which createEdmSending still copies into
        // the sending record.
        if (!legalDocIntegrationService.isResponseSignatureRequiredAvailable(card)) {
            responseSignLabel.setVisible(false);
            responseSignRequired.setVisible(false);
        }
    }

    protected List<CardAttachment> getMainAttachments(ArrayList<CardAttachment> attachmentsList) {
        List<CardAttachment> mainAttachments = new ArrayList<>();
        for (CardAttachment cardAttachment : attachmentsList) {
            // Every option is cast to ThesisCardAttachment; a null main flag counts as not main.
            if (Boolean.TRUE.equals(((ThesisCardAttachment) cardAttachment).getMain())) {
                mainAttachments.add(cardAttachment);
            }
        }
        return mainAttachments;
    }

    protected void refreshSignerOptions() {
        // With no attachment the signer picker is emptied and cleared, so a stale signer cannot
        // remain selected.
        if (attachment.getValue() == null) {
            signer.setOptionsList(Collections.emptyList());
            signer.setValue(null);
        } else {
            List<SignatureEntity> signers = getSigners(attachment.getValue());
            signer.setOptionsMap(getOptionsMap(signers));
            signer.setValue(getDefaultOrExclusiveSigner(signers));
        }
    }

    protected SignatureEntity getDefaultOrExclusiveSigner(List<SignatureEntity> signers) {
        // A single signer is chosen even when it is not the default signer. With several signers,
        // the default signer's entity is chosen if present, otherwise none.
        if (signers.size() == 1) {
            return signers.get(0);
        }

        if (defaultSigner != null) {
            for (SignatureEntity signatureEntity : signers) {
                if (defaultSigner.equals(signatureEntity.getUser())) {
                    return signatureEntity;
                }
            }
        }

        return null;
    }

    protected Map<String, SignatureEntity> getOptionsMap(List<SignatureEntity> signers) {
        Map<String, SignatureEntity> optionsMap = new HashMap<>(signers.size());
        for (SignatureEntity signatureEntity : signers) {
            // Options are labelled by the user's instance name. Two different users with the same
            // name collapse to the one put last.
            optionsMap.put(signatureEntity.getUser().getInstanceName(), signatureEntity);
        }
        return optionsMap;
    }

    protected List<SignatureEntity> getSigners(Attachment attachment) {
        List<SignatureEntity> signers = signersListByAttachmentCache.get(attachment);
        if (signers != null)
            return signers;

        Map<User, SignatureEntity> signaturesMap = new HashMap<>();
        // Keeps only each user's most recent entity: for user A signing at 10:00 and at 11:00, the
        // 11:00 entity is kept. When two dates are equal, the one seen first stays.
        for (SignatureEntity currentEntity : signatureService.getInternalSignatureEntities(attachment, true)) {
            SignatureEntity prevEntity = signaturesMap.get(currentEntity.getUser());
            if (prevEntity != null && !prevEntity.getDate().before(currentEntity.getDate()))
                continue;

            signaturesMap.put(currentEntity.getUser(), currentEntity);
        }

        // Built from HashMap values, so the list order does not follow signing order.
        signersListByAttachmentCache.put(attachment, signers = new ArrayList<>(signaturesMap.values()));
        return signers;
    }

    @Override
    protected void commitAndClose() {
        // Any failure here or in the checks below returns without closing, leaving the dialog open
        // for correction.
        if (!validateAll())
            return;

        TsCard card = (TsCard) this.card;

        if (!validateCardBeforeSending(card))
            return;

        EdmSending edmSending = createEdmSending(card);
        if (edmSending == null)
            return;

        // The signature text is looked up a second time here, re-reading the attachment's XML. The
        // signature details are stored before the sending record.
        legalDocIntegrationService.createOrUpdateEdmSignatureDetails(card, attachment.getValue(),
                signer.getValue().getUser(), null, getSignature());
        legalDocIntegrationService.updateEdmSending(edmSending);

        super.commitAndClose();
    }

    protected boolean validateCardBeforeSending(TsCard card) {
        String errorMessage = legalDocIntegrationService.validateNonformalizedCardToSending(card);
        // A blank message from the service means the card passed validation.
        if (StringUtils.isBlank(errorMessage))
            return true;

        showNotification(errorMessage, Frame.NotificationType.ERROR);
        return false;
    }

    protected EdmSending createEdmSending(TsCard card) {
        String signature = getSignature();
        // A missing signature stops the send before any entity is created; getSignature has
        // already shown the error.
        if (signature == null)
            return null;

        EdmSending edmSending = metadata.create(EdmSending.class);
        edmSending.setEdmSendingType(EdmSendingType.DOCUMENT);
        edmSending.setLocked(false);
        edmSending.setCard(card);
        // A new sending always starts as an unlocked DOCUMENT sending in the UNDEFINED state.
        edmSending.setEdmState(EdmState.UNDEFINED);
        edmSending.setResponseSignatureRequired(responseSignRequired.getValue());
        edmSending.setSubscriberEdm((SubscriberEdm) edmSubscriber.getValue());
        return edmSending;
    }

    protected String getSignature() {
        Attachment attachmentToSend = attachment.getValue();
        SignatureEntity signerSign = signer.getValue();
        // Each signatureEntry child of the root carries user/id, date and signature elements.
        Element attachmentSignatures = Dom4j.readDocument(attachmentToSend.getSignatures()).getRootElement();
        for (Element element : Dom4j.elements(attachmentSignatures, "signatureEntry")) {
            try {
                //Find current signature entry by comparison user and time
                UUID userId = UuidProvider.fromString(element.element("user").elementText("id").trim());
                // An entry whose date fails to parse shows an error and is skipped, and the loop
                // goes on to the next entry. Several bad entries can therefore show several
                // notifications.
                Date date = new SimpleDateFormat(DATE_FMT).parse(element.elementText("date").trim());
                if (userId.equals(signerSign.getUser().getId()) && date.equals(signerSign.getDate()))
                    return element.elementText("signature").trim();
            } catch (ParseException e) {
                showNotification(getMessage("signatureNotFound"), Frame.NotificationType.ERROR);
            }
        }
        // Reached when no entry matches both the signer's user id and date; null tells callers to
        // abort.
        showNotification(getMessage("signatureNotFound"), Frame.NotificationType.ERROR);
        return null;
    }
}
