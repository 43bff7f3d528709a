/*
 * Extends the workflow transition form with an online-editing checkbox and attachment frame setup.
 * It also checks the roles frame before committing. init calls the base init, then configures the
 * attachments frame, reads the start-process flag and pre-checks the checkbox when online editing
 * is offered. doCommit validates roles, writes the online-editing variables if the box is checked,
 * commits varsDs and then delegates to the base commit. Variables go into the card's initial
 * variables until a jBPM process id exists, and to the workflow service after that.
 */
package com.telsaria.thesis.web.ui.forms;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.entity.TsProcRole;
import com.telsaria.thesis.web.app.OnlyOfficeIntegrationTools;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.gui.app.base.TransitionForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class TsTransitionForm extends TransitionForm {

    @Inject
    protected CheckBox onlineEditing;

    @Inject
    protected Label onlineEditingLabel;

    @Inject
    protected Notifications notifications;

    @Inject
    protected OnlyOfficeIntegrationTools onlyOfficeIntegrationTools;

    @Inject
    protected ThesisConfig thesisConfig;

    /**
     * Raw string from the "onlineEditingVisible" parameter, read through Boolean.valueOf, so only
     * a case-insensitive "true" enables it.
     */
    protected String onlineEditingVisible;

    /**
     * Set from the "isFromStartProcessAction" parameter; a missing or null value counts as false.
     */
    protected boolean isFromStartProcessAction = false;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        initAttachmentsFrame();

        isFromStartProcessAction = BooleanUtils.isTrue((Boolean) params.get("isFromStartProcessAction"));

        initOnlineEditing(params);
    }

    @Override
    protected void initComponentVisibilityParameters(Map<String, Object> params) {
        super.initComponentVisibilityParameters(params);

        onlineEditingVisible = (String) params.get("onlineEditingVisible");
    }

    @Override
    protected void setComponentsVisibility() {
        super.setComponentsVisibility();
        // The checkbox and its label share one visibility rule.
        onlineEditing.setVisible(isOnlineEditingVisible());
        onlineEditingLabel.setVisible(isOnlineEditingVisible());
    }

    protected boolean isEdeAccessible() {
        return thesisConfig.getAttachEditUseEde() && onlyOfficeIntegrationTools.isIntegrationEnabledAndLicenseExists();
    }

    protected boolean isOnlineEditingVisible() {
        // Needs every condition: the parameter is true, the card's process allows online editing,
        // and both the config flag and the editor integration with its license are in place.
        return onlineEditingVisible != null &&
                Boolean.valueOf(onlineEditingVisible) &&
                BooleanUtils.isTrue(((TsProc) card.getProc()).getAvailableEde()) &&
                isEdeAccessible();
    }

    protected void initOnlineEditing(Map<String, Object> params) {
        if (onlineEditing != null) {
            // varsDs is refreshed before the checkbox is pre-checked, and that happens only when
            // online editing would be visible.
            varsDs.refresh();
            if (isOnlineEditingVisible()) {
                onlineEditing.setValue(true);
            }
        }
    }

    @Override
    protected boolean doCommit() {
        try {
            // A failed roles check shows a warning dialog and aborts the commit before any
            // variables are written.
            cardRolesFrame.validate();
        } catch (ValidationException e) {
            showMessageDialog(getMessage("errorTitle"), e.getMessage(), Frame.MessageType.WARNING);
            return false;
        }

        if (onlineEditing != null) {
            if (BooleanUtils.isTrue(onlineEditing.getValue())) {
                putOnlineEditingProcessVariables();
            }
            varsDs.commit();
        }
        return super.doCommit();
    }

    protected void putOnlineEditingProcessVariables() {
        // Loads the process with its online-editing view and stores two variables. One holds its
        // allowed session types as a set; the other holds the codes of the roles flagged as
        // session-initiator authorities.
        TsProc proc = (TsProc) dataSupplier.load(new LoadContext(TsProc.class).setId(card.getProc().getId()).setView("online-editing-trans"));

        putProcessVariable("onlineEditing_availableEdeSessionTypes", Sets.newHashSet(proc.getAvailableEdeSessionTypesList()));
        Set<String> roleCodes = proc.getRoles().stream()
                .filter(r -> ((TsProcRole) r).getEdeSessionInitiatorAuthorities())
                .map(ProcRole::getCode)
                .collect(Collectors.toSet());
        putProcessVariable("onlineEditing_initiatorAuthoritiesRoles", roleCodes);
    }

    protected void putProcessVariable(String key, Object value) {
        // Wraps one pair in a fresh map; each call is merged on its own through
        // setProcessVariables.
        Map<String, Object> processVariables = Maps.newHashMap();
        processVariables.put(key, value);
        setProcessVariables(processVariables);
    }

    protected void setProcessVariables(Map<String, Object> variables) {
        setProcessVariables(card, variables);
    }

    protected void setProcessVariables(Card card, Map<String, Object> variables) {
        // Without a jBPM process id, the variables merge into the card's initial variables, which
        // are created as a copy when absent. Once a process exists, they are passed to wfService.
        if (card.getJbpmProcessId() == null) {
            if (card.getInitialProcessVariables() == null) {
                card.setInitialProcessVariables(new HashMap<>(variables));
            } else {
                card.getInitialProcessVariables().putAll(variables);
            }
        }
        else {
            wfService.setProcessVariables(card, variables);
        }
    }

    @Override
    public void ready() {
        super.ready();

        // After the base ready step, a Thesis attachments frame gets post-initialized and set up
        // with mode false.
        if (attachmentsFrame instanceof ThesisCardAttachmentsFrame) {
            ThesisCardAttachmentsFrame thesisCardAttachmentsFrame = ((ThesisCardAttachmentsFrame) attachmentsFrame);
            thesisCardAttachmentsFrame.postInit();
            thesisCardAttachmentsFrame.setupMode(false);
        }
    }

    protected void initAttachmentsFrame() {
        if (attachmentsFrame instanceof ThesisCardAttachmentsFrame) {
            ThesisCardAttachmentsFrame thesisCardAttachmentsFrame = (ThesisCardAttachmentsFrame) attachmentsFrame;
            // Auto refresh is turned off, and signatures follow
            // isSignaturesOnAttachmentsFrameEnabled, which returns false here.
            thesisCardAttachmentsFrame.setAttachmentsAutoRefreshEnabled(false);
            thesisCardAttachmentsFrame.setSignaturesEnabled(isSignaturesOnAttachmentsFrameEnabled());
        }
    }

    protected boolean isSignaturesOnAttachmentsFrameEnabled() {
        return false;
    }

    @Override
    protected boolean isTwoProcessStarting() {
        // Opening from the start-process action forces this to false whatever the base class
        // decides.
        return !isFromStartProcessAction && super.isTwoProcessStarting();
    }

    protected String excludeRole(String roleStr, String roleCode) {
        // Splits on commas with any surrounding spaces, removes the first exact match and rejoins
        // with ", ". Example: "A , B,C" minus "B" gives "A, C".
        ArrayList<String> roles = Lists.newArrayList(roleStr.split(" *, *"));
        roles.remove(roleCode);
        return StringUtils.join(roles, ", ");
    }

}
