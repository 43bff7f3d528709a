package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.Objects;

/**
 * One user of a process role on the process diagram (the user may be null for a role nobody fills).
 * Two entries of the same role and user are equal, so they can key maps and sets.
 */
public class BpmnVisualizationUser {

    protected ProcRole procRole;
    protected User user;

    public BpmnVisualizationUser(ProcRole procRole, User user) {
        this.procRole = procRole;
        this.user = user;
    }

    public ProcRole getProcRole() {
        return procRole;
    }

    public void setProcRole(ProcRole procRole) {
        this.procRole = procRole;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BpmnVisualizationUser)) {
            return false;
        }
        BpmnVisualizationUser that = (BpmnVisualizationUser) o;
        return Objects.equals(procRole, that.procRole) && Objects.equals(user, that.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(procRole, user);
    }
}
