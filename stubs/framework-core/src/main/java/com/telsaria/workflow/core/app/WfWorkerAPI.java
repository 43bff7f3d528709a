/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.List;
import java.util.Map;

/** Card-process helpers of the middleware: process variables, actors, assignment info. */
public interface WfWorkerAPI {

    String NAME = "workflow_WfWorker";

    Map<String, Object> getProcessVariables(Card card);

    void setProcessVariables(Card card, Map<String, Object> variables);

    /** Users who play the role in the card's process (the card roles of that process and role code). */
    List<User> getProcessActors(Card card, String procCode, String roleCode);

    AssignmentInfo getAssignmentInfo(Assignment assignment, String jbpmProcessId);

    /** Removes the user's notifications about the card. */
    void deleteNotifications(Card card, User user);
}
