/*
 * Mutable holder that pairs a set of visualization users with an integer stage.
 */
package com.telsaria.thesis.web.ui.common.bpmn;

import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;

import java.util.HashSet;
import java.util.Set;

public class NextBpmnRolesResult {

    /**
     * Starts empty; addUser leaves the set unchanged for an equal user already present, and
     * setUsers replaces the set by reference.
     */
    protected Set<BpmnVisualizationUser> users = new HashSet<>();
    protected int stage;

    public void addUser(BpmnVisualizationUser user) {
        this.users.add(user);
    }

    public Set<BpmnVisualizationUser> getUsers() {
        return users;
    }

    public void setUsers(Set<BpmnVisualizationUser> users) {
        this.users = users;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }
}
