/*
 * Node contract used by ThesisBpmnRepository: id, label, type, role, activity name, users, the
 * tiedOut flag, and the properties, styles and parameters maps.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;
import com.vaadin.bpmn.client.NodeType;
import com.vaadin.bpmn.entities.Node;

import java.util.List;
import java.util.Map;

public interface ThesisNode extends Node {
    void setRole(BpmnVisualizationUser role);

    Boolean getTiedOut();

    void setTiedOut(Boolean tiedOut);

    void setId(String id);
    void setLabel(String label);
    NodeType getNodeType();
    void setNodeType(NodeType nodeType);
    String getId();
    String getLabel();
    /**
     * Returned as Object although setRole takes a BpmnVisualizationUser; SimpleThesisNode returns
     * the stored value, which may be null.
     */
    Object getRole();
    String getActivityName();
    void setActivityName(String activityName);
    List<User> getUsers();
    void setUsers(List<User> users);
    Map<String, Object> getProperties();
    List<String> getStyles();
    Map<String, String> getParametrs();
}
