/*
 * Groups the users shown for one process role. It keeps a set of per-user wrappers and a map from
 * user to wrapper, so lookups and membership checks are direct. addUser and getUser both build a
 * wrapper bound to the current procRole and record it in both collections; getUser reuses an
 * existing wrapper when there is one.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BpmnVisualizationRole {

    protected ProcRole procRole;

    protected Set<BpmnVisualizationUser> users = new HashSet<>();
    protected Map<User, BpmnVisualizationUser> bpmnUserByUsers = new HashMap<>();

    public BpmnVisualizationRole(ProcRole procRole) {
        this.procRole = procRole;
    }

    /**
     * Unlike getUser, this always builds a new wrapper, even when the user is already mapped; the
     * map then points at the newest wrapper.
     */
    public void addUser(User user) {
        BpmnVisualizationUser bpmnVisualizationUser = new BpmnVisualizationUser(procRole, user);
        users.add(bpmnVisualizationUser);
        bpmnUserByUsers.put(user, bpmnVisualizationUser);
    }

    public boolean isRoleFilled() {
        return users.size() > 0;
    }

    /**
     * Creates and registers a wrapper on first request, so isUserFilled returns true for this user
     * afterwards.
     */
    public BpmnVisualizationUser getUser(User user) {
        if(!bpmnUserByUsers.containsKey(user)) {
            BpmnVisualizationUser bpmnVisualizationUser = new BpmnVisualizationUser(procRole, user);
            users.add(bpmnVisualizationUser);
            bpmnUserByUsers.put(user, bpmnVisualizationUser);
            return bpmnVisualizationUser;
        } else {
            return bpmnUserByUsers.get(user);
        }
    }

    public boolean isUserFilled(User user) {
        return bpmnUserByUsers.containsKey(user);
    }

    public ProcRole getProcRole() {
        return procRole;
    }

    /**
     * Affects only wrappers created afterwards; existing wrappers keep the role reference they
     * were built with.
     */
    public void setProcRole(ProcRole procRole) {
        this.procRole = procRole;
    }

    public Set<BpmnVisualizationUser> getUsers() {
        return users;
    }

    /**
     * Replaces only the set; bpmnUserByUsers is left unchanged, so getUser and isUserFilled still
     * answer from the previous map.
     */
    public void setUsers(Set<BpmnVisualizationUser> users) {
        this.users = users;
    }

}
