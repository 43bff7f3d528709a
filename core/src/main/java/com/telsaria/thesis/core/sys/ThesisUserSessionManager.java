/*
 * Adds organisation attributes to each user session after the platform has compiled its own. From
 * the user's departments and chief roles it derives the department ids and member ids the user may
 * see. It also stores the effective classes of five document entity types. Both lists are stored
 * as copies and are never left empty.
 */
package com.telsaria.thesis.core.sys;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.security.group.AccessGroupDefinition;
import com.telsaria.cuba.security.sys.UserSessionManager;
import com.telsaria.thesis.core.app.OrgStructureWorker;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SimpleDoc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class ThesisUserSessionManager extends UserSessionManager {

    /**
     * Fixed id stored as the only department id when the user has no departments.
     */
    protected static final UUID FAKE_DEPARTMENT_ID = UuidProvider.fromString("E77000AE-1333-11E8-B642-0ED5F89F718B");

    @Inject
    protected OrgStructureWorker orgStructureWorker;
    @Inject
    protected UserSessionTools userSessionTools;

    @Override
    protected void compileSessionAttributes(UserSession session, AccessGroupDefinition groupDefinition) {
        super.compileSessionAttributes(session, groupDefinition);

        // Uses the substituted user when there is one, so department data follows the user being
        // acted for.
        User currentUser = session.getCurrentOrSubstitutedUser();
        List<UUID> ids = orgStructureWorker.getUserDepartmentIds(currentUser);
        List<UUID> userIds = new ArrayList<>();

        // A SubdivisionChief who is not also a DepartmentChief sees the members found for the user
        // and the directly related departments. A DepartmentChief sees the members of the user's
        // own departments. Any other user starts with no members.
        if (userSessionTools.isSessionUserInRole(session, "SubdivisionChief")
                && !userSessionTools.isSessionUserInRole(session, "DepartmentChief")) {
            userIds.addAll(orgStructureWorker.getDepartmentMembersIds(currentUser));
            ids = orgStructureWorker.getUserDirectRelatedDepartmentIds(currentUser);
        } else if (userSessionTools.isSessionUserInRole(session, "DepartmentChief")) {
            userIds.addAll(orgStructureWorker.getDepartmentMembersIds(ids));
        }

        // The current user is always a member, and is added only once; for example, a user with no
        // chief role ends with just their own id.
        if (!userIds.contains(currentUser.getId())) {
            userIds.add(currentUser.getId());
        }

        // For example, a user with no departments gets a single-element list holding the
        // placeholder id.
        if (ids.isEmpty()) {
            ids = Lists.newArrayList(FAKE_DEPARTMENT_ID);
        }

        session.setAttribute("departmentIds", new ArrayList<>(ids));
        session.setAttribute("departmentMembersIds", new ArrayList<>(userIds));
        // Unlike the lists above, this uses the session's own user, which differs from the current
        // user during substitution.
        session.setAttribute("baseUserId", session.getUser().getId());

        setEffectiveClassesAttributes(session);
    }

    protected void setEffectiveClassesAttributes(UserSession session) {
        // Each call builds a fresh map, so the values reflect the current entity extensions.
        for (Map.Entry<String, Serializable> entry : getEffectiveClassesAttributes().entrySet()) {
            session.setAttribute(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Maps the five document base classes to the classes that the metadata's extended entities
     * report as effective.
     */
    public Map<String, Serializable> getEffectiveClassesAttributes() {
        Map<String, Serializable> attributes = Maps.newHashMap();
        attributes.put("simpleDocEffectiveClass", metadata.getExtendedEntities().getEffectiveClass(SimpleDoc.class));
        attributes.put("contractEffectiveClass", metadata.getExtendedEntities().getEffectiveClass(Contract.class));
        attributes.put("meetingDocEffectiveClass", metadata.getExtendedEntities().getEffectiveClass(MeetingDoc.class));
        attributes.put("accountDocEffectiveClass", metadata.getExtendedEntities().getEffectiveClass(AccountDoc.class));
        attributes.put("packageDocEffectiveClass", metadata.getExtendedEntities().getEffectiveClass(PackageDoc.class));
        return attributes;
    }
}
