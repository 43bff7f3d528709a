/*
 * Common node implementation that holds the label, type, role, activity name, users, title, and
 * the tiedOut and active flags; subclasses set these in their constructors. Styles and parameters
 * are rebuilt on every call. Styles come in a fresh mutable list that subclasses extend, and
 * parameters come as an immutable map that holds tiedOut=true only while tiedOut is set.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;
import com.vaadin.bpmn.client.NodeType;
import com.vaadin.bpmn.entities.SimpleNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class SimpleThesisNode extends SimpleNode implements ThesisNode, ActiveNode {
    /**
     * Null until ThesisBpmnRepository.addNode assigns one.
     */
    protected String id;
    protected String label;
    protected String activityName;
    protected String user;
    /**
     * Stays null unless a subclass sets it.
     */
    protected String title;
    /**
     * Boxed, and it must stay non-null because getParametrs unboxes it.
     */
    protected Boolean tiedOut = false;
    protected List<User> users;
    protected NodeType nodeType;
    protected BpmnVisualizationUser role;
    protected boolean active;

    public SimpleThesisNode(String label, NodeType nodeType, @Nullable BpmnVisualizationUser role, String activityName) {
        this.label = label;
        this.nodeType = nodeType;
        this.activityName = activityName;
        this.role = role;
    }

    @Override
    public void setRole(@Nullable BpmnVisualizationUser role) {
        this.role = role;
    }

    @Override
    public Boolean getTiedOut() {
        return tiedOut;
    }

    @Override
    public void setTiedOut(Boolean tiedOut) {
        this.tiedOut = tiedOut;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public NodeType getNodeType() {
        return nodeType;
    }

    @Override
    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    @Nullable
    public Object getRole() {
        return role;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    @Override
    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public List<User> getUsers() {
        // Returns the stored list reference, or null if setUsers was never called.
        return users;
    }

    @Override
    public void setUsers(List<User> users) {
        this.users = users;
    }

    @Override
    public Map<String, Object> getProperties() {
        return new HashMap<>();
    }

    @Override
    public List<String> getStyles() {
        List<String> styles = new ArrayList<>();
        // A new list on each call, so overrides can append to it without affecting other calls.
        if (active) styles.add(ACTIVE_STYLE_NAME);
        return styles;
    }

    @Override
    public Map<String, String> getParametrs() {
        // The returned maps cannot be modified, so overrides that add parameters must copy them
        // first; for example, tiedOut true gives {tiedOut=true}.
        if (tiedOut) {
            return Collections.singletonMap("tiedOut", "true");
        }
        return Collections.emptyMap();
    }

    @Override
    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }
}
