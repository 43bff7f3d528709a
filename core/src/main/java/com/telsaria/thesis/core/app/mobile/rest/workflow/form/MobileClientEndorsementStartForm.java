/*
 * Transition form for starting endorsement; it limits the visible roles to a fixed list, and a
 * subclass can add a curator role to it.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.form;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class MobileClientEndorsementStartForm extends MobileClientTransitionForm {

    @Override
    protected String getVisibleRolesString(Element screenElement) {
        // The screen element is ignored, and the roles are joined with ", ", for example
        // "Initiator, Endorsement, Approver, Secretary".
        return StringUtils.join(getVisibleEndorsementRoles(), ", ");
    }

    protected List<String> getVisibleEndorsementRoles() {
        List<String> roleCodes = Lists.newArrayList(
                "Initiator", "Endorsement", "Approver", "Secretary");
        if (isEdmCuratorRoleEnabled()) {
            roleCodes.add("EdmCurator");
        }
        return roleCodes;
    }

    /**
     * When a subclass returns true, "EdmCurator" is appended at the end of the list.
     */
    protected boolean isEdmCuratorRoleEnabled() {
        return false;
    }
}
