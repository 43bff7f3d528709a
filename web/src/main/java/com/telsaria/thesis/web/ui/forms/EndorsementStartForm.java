/*
 * Extends the EDM transition form for the start of endorsement, where the visibleRoles and
 * requiredRoles parameters depend on whether sending is on. They are rewritten before the base
 * init and recomputed on each checkbox toggle, then pushed into the roles frame, and the
 * EdmCurator role is added or removed to match. When participants cannot be added, the checkbox
 * stays editable only while the roles needed for sending exist.
 */
package com.telsaria.thesis.web.ui.forms;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.web.ui.common.cardroles.TsCardRolesFrame;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.gui.app.base.CardRolesFrame;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class EndorsementStartForm extends EdmSendingTransitionForm {

    public static final String VISIBLE_ROLES_PARAM_KEY = "visibleRoles";
    public static final String REQUIRED_ROLES_KEY = "requiredRoles";

    protected Doc doc;

    @Inject
    protected CheckBox sendToEdm;

    protected boolean participantsAddDisabled = false;
    protected boolean isSendingToEdm = false;

    @Override
    protected void preInitialize(Map<String, Object> params) {
        // The parent call runs first because role calculation below needs the card, getAllDocs and
        // cardHasNonFormalizedDocuments.
        super.preInitialize(params);

        doc = (Doc) params.get("card");

        participantsAddDisabled = ((TsCardRolesFrame) cardRolesFrame).isParticipantsAddDisabled(doc);

        // Must precede the role strings, which depend on isSendingToEdm.
        initIsSendingToEdm();

        // The original string is kept so each recalculation starts from it and additions do not
        // pile up across toggles.
        String requiredRolesInitial = (String) params.get(REQUIRED_ROLES_KEY);
        params.put(
                VISIBLE_ROLES_PARAM_KEY,
                StringUtils.join(getVisibleRoles(), ", ")
        );

        params.put(
                REQUIRED_ROLES_KEY,
                getRequiredRolesStr(requiredRolesInitial)
        );

        addEdmCheckBoxListener(params, requiredRolesInitial);

        // With adding disabled, roles cannot be supplied here, so editability follows the roles
        // present on each change.
        if (participantsAddDisabled) {
            ((TsCardRolesFrame) cardRolesFrame).getTmpCardRolesDs().addCollectionChangeListener(e ->
                    sendToEdm.setEditable(isSendToEdmCheckboxEditableParticipantsAddDisabled())
            );
        }
    }

    protected void addEdmCheckBoxListener(Map<String, Object> params, String requiredRolesInitial) {
        sendToEdm.addValueChangeListener(new Consumer<HasValue.ValueChangeEvent<Boolean>>() {

            // kept between events so that a removed curator role can be added back
            CardRole edmCuratorCardRole = null;

            @Override
            public void accept(HasValue.ValueChangeEvent<Boolean> booleanValueChangeEvent) {
                // A null value counts as false.
                isSendingToEdm = BooleanUtils.isTrue(booleanValueChangeEvent.getValue());

                String requiredRolesStr = getRequiredRolesStr(requiredRolesInitial);

                params.put(
                        VISIBLE_ROLES_PARAM_KEY,
                        StringUtils.join(getVisibleRoles(), ", ")
                );
                params.put(REQUIRED_ROLES_KEY, requiredRolesStr);

                ((TsCardRolesFrame) cardRolesFrame).getTmpCardRolesDs().setVisibleRoles(Sets.newHashSet(getVisibleRoles()));

                cardRolesFrame.setRequiredRolesCodesStr(requiredRolesStr);
                cardRolesFrame.fillMissingRoles();

                // The reference outlives the event, so a curator removed on an earlier toggle can
                // be re-added on a later one.
                for (CardRole cardRole : cardRolesDs.getItems()) {
                    if ("EdmCurator".equals(cardRole.getCode())) {
                        edmCuratorCardRole = cardRole;
                    }
                }

                // When adding participants is disabled, the curator role is left untouched.
                if (edmCuratorCardRole != null && !participantsAddDisabled) {
                    if (!isSendingToEdm) {
                        ((TsCardRolesFrame) cardRolesFrame).getTmpCardRolesDs().excludeItem(edmCuratorCardRole);
                        cardRolesDs.removeItem(edmCuratorCardRole);
                    } else {

                        ((CollectionDatasourceImpl) cardRolesDs).getItemsToDelete().remove(edmCuratorCardRole);
                        ((TsCardRolesFrame) cardRolesFrame).getTmpCardRolesDs().includeItem(edmCuratorCardRole);
                        cardRolesDs.addItem(edmCuratorCardRole);
                    }
                }
            }
        });
    }

    protected boolean isNotRegisteredDocumentsExists() {
        for (Card doc : getAllDocs()) {
            if (doc instanceof Doc && !((Doc) doc).getRegistered()) {
                return true;
            }
        }
        return false;
    }

    protected String getRequiredRolesStr(String requiredRolesInitial) {
        // Example: initial "Initiator, Approver|Endorsement" with sending on, non-formalized
        // documents and an unregistered document gives "Initiator, Approver, EdmCurator,
        // Secretary"; with sending off the string is returned unchanged.
        String requiredRoles = requiredRolesInitial;
        if (isSendingToEdm) {
            requiredRoles = requiredRoles.replace("Approver|Endorsement", "Approver");

            if (cardHasNonFormalizedDocuments) {
                requiredRoles += ", EdmCurator";
            }

            if (isNotRegisteredDocumentsExists()){
                requiredRoles += ", Secretary";
            }
        }
        return requiredRoles;
    }

    protected List<String> getVisibleRoles() {
        List<String> visibleRoles = getAllEndorsementRoles();
        if (!isNotRegisteredDocumentsExists()) {
            visibleRoles.remove("Secretary");
        }
        // Reads as (!isSendingToEdm && !participantsAddDisabled) ||
        // !cardHasNonFormalizedDocuments. With sending off but adding disabled, the curator stays
        // visible if non-formalized documents exist.
        if (!isSendingToEdm && !participantsAddDisabled || !cardHasNonFormalizedDocuments) {
            visibleRoles.remove("EdmCurator");
        }
        return visibleRoles;
    }

    protected void initIsSendingToEdm() {
        // Only a started process holds the variable; otherwise the flag stays false.
        if (doc.getJbpmProcessId() != null) {
            isSendingToEdm = Boolean.TRUE.equals(
                    wfService.getProcessVariables(doc).get("sendToEdm")
            );
        }
    }

    /**
     * A new list on each call lets callers remove entries freely.
     */
    protected List<String> getAllEndorsementRoles() {
        return Lists.newArrayList(
                "Initiator", "Endorsement", "Approver", "Secretary", "EdmCurator"
        );
    }

    protected boolean isSendToEdmCheckboxEditableParticipantsAddDisabled() {
        CardRolesFrame.CardProcRolesDatasource tmpCardRolesDs = ((TsCardRolesFrame) cardRolesFrame).getTmpCardRolesDs();

        Collection<CardRole> items = tmpCardRolesDs.getItems();

        Set<String> existingRoleCodes = Sets.newHashSet();

        for (CardRole item : items) {
            existingRoleCodes.add(item.getCode());
        }

        // Approver is always needed, EdmCurator only with non-formalized documents, and Secretary
        // only when an unregistered document exists.
        List<String> rolesRequiredForSending = Lists.newArrayList("Approver", "EdmCurator");

        if (!cardHasNonFormalizedDocuments) {
            rolesRequiredForSending.remove("EdmCurator");
        }

        return existingRoleCodes.containsAll(rolesRequiredForSending)
                && (!isNotRegisteredDocumentsExists() || existingRoleCodes.contains("Secretary"));
    }
}
