/*
 * Builds the form parameters for the action named in ACTION_ID: one cardRolesSelect field listing
 * which endorsement roles are required and which are visible. Both lists depend on whether the
 * document is registered and on isSendingToEdm. Here isSendingToEdm always returns false, so the
 * defaults are required roles "Approver|Endorsement, Initiator" and EdmCurator hidden. Subclasses
 * can override the protected hooks to change this.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.actions;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.workflow.core.app.WfWorkerAPI;
import com.telsaria.workflow.core.entity.Card;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(EndorsementToImprovementFormParamCreator.ACTION_ID)
public class EndorsementToImprovementFormParamCreator implements ActionFormParamCreator {
    public static final String ACTION_ID = PREFIX + "Endorsement.Improvement.ToEndorsement";

    @Inject
    protected WfWorkerAPI wfWorker;

    @Override
    public List<Map<String, Object>> getActionFormParams(Card card, String actionId) {
        // The card is cast to Doc, so a card that is not a Doc throws ClassCastException. The
        // result always holds exactly one map.
        return Arrays.asList(getEndorsementCardRolesSelectParams((Doc)card, actionId));
    }

    protected Map<String, Object> getEndorsementCardRolesSelectParams(Doc doc, String actionId) {
        return ImmutableMap.of(
                "name", "cardRolesSelect",
                "required_roles", getRequiredEndorsementRolesStr(doc),
                "visible_roles", getVisibleEndorsementRolesStr(doc)
        );
    }

    protected String getVisibleEndorsementRolesStr(Doc doc) {
        return StringUtils.join(getEndorsementVisibleRoles(doc), ", ");
    }

    protected String getRequiredEndorsementRolesStr(Doc doc) {
        // Trace with EDM sending on and an unregistered doc: "Approver|Endorsement, Initiator"
        // becomes "Approver, Initiator", then "Approver, Initiator, EdmCurator", then "Approver,
        // Initiator, EdmCurator, Secretary".
        String requiredRoles = "Approver|Endorsement, Initiator";
        if (isSendingToEdm(doc)) {
            requiredRoles = requiredRoles.replace("Approver|Endorsement", "Approver");
            requiredRoles += ", EdmCurator";
            if (!doc.getRegistered()) {
                requiredRoles += ", Secretary";
            }
        }
        return requiredRoles;
    }

    protected List<String> getEndorsementVisibleRoles(Doc doc) {
        // getAllEndorsementRoles returns a new mutable list on each call, which is why remove can
        // be used here without affecting later calls.
        List<String> visibleRoles = getAllEndorsementRoles();
        // With the default hook and a registered doc this yields "Initiator, Endorsement,
        // Approver". An unregistered doc keeps Secretary.
        if (doc.getRegistered()) {
            visibleRoles.remove("Secretary");
        }
        if (!isSendingToEdm(doc)) {
            visibleRoles.remove("EdmCurator");
        }
        return visibleRoles;
    }

    protected boolean isSendingToEdm(Doc doc) {
        return false;
    }

    protected List<String> getAllEndorsementRoles() {
        return Lists.newArrayList("Initiator", "Endorsement", "Approver", "Secretary", "EdmCurator");
    }
}
