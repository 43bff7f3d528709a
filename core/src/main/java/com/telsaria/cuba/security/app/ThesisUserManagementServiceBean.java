/*
 * Extends group cloning so that the copy also takes the source group's localized name after the
 * parent class has made the clone.
 */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.thesis.core.entity.TsGroup;

import java.util.Set;

public class ThesisUserManagementServiceBean extends UserManagementServiceBean {

    @Override
    protected Group cloneGroup(Group group, Group parent, Set<String> groupNames, EntityManager em) {
        // Both groups are then cast to TsGroup, so the source and the clone must be TsGroup
        // instances.
        Group groupClone = super.cloneGroup(group, parent, groupNames, em);
        ((TsGroup) groupClone).setLocName(((TsGroup) group).getLocName());
        return groupClone;
    }
}
