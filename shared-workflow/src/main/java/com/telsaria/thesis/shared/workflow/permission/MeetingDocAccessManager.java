/*
 * Edit rules for meeting documents, where only the non-template validation changes. It checks, in
 * order, just-created, initiator, administrator, and finally the entity update permission combined
 * with being one of the meeting's main members.
 */
package com.telsaria.thesis.shared.workflow.permission;

import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.OfficeFile;

import java.util.Map;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

@ManagedBean(MeetingDocAccessManager.NAME)
@Scope("prototype")
public class MeetingDocAccessManager<T extends MeetingDoc>
        extends DefaultDocAccessManager<T> {

    public static final String NAME = "thesis_meetingDocAccessManager";

    public MeetingDocAccessManager(T item, Map<String, Object> params) {
        super(item, params);
    }

    @Override
    protected boolean validateDocIfNotTemplate() {
        // Order matters: an initiator gets isEditAllowedForInitiator's answer even if also an
        // administrator, so a false there is final.
        if (isDocJustCreated())
            return true;
        if (userSessionTools.isCurrentUserInProcRole(item, "Initiator"))
            return isEditAllowedForInitiator();
        if (userSessionTools.isCurrentUserAdministrator())
            return true;

        String metaClassName =  metadata.getExtendedEntities().getEffectiveMetaClass(MeetingDoc.class).getName();
        return userSessionSource.getUserSession().isPermitted(PermissionType.ENTITY_OP, metaClassName + ":update") &&
                isCurrentUserInMeetingMainMembers();
    }

    protected boolean isCurrentUserInMeetingMainMembers() {
        // The current or substituted user is compared, so someone acting as a substitute for the
        // secretary, creator, initiator or chairman counts as a member.
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        return user.equals(item.getSecretary()) || user.equals(item.getCreator()) || user.equals(item.getInitiator())
                || user.equals(item.getChairman());
    }
}
