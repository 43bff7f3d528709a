/*
 * Base for future-route nodes; it adds getLocalState, which turns a state list into localized
 * label text.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.google.common.base.Joiner;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;
import com.vaadin.bpmn.client.NodeType;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class FutureStateNode extends SimpleThesisNode {
    public FutureStateNode(String label, NodeType nodeType, @Nullable BpmnVisualizationUser role, String activityName) {
        super(label, nodeType, role, activityName);
    }

    protected String getLocalState(String state, String messagesPack) {
        Matcher matcher = Pattern.compile("[^ ,]+").matcher(state);
        Set<String> states = new HashSet<>();
        while (matcher.find()) {
            states.add(AppBeans.get(MessageTools.class).loadString(messagesPack, "msg://" + matcher.group()));
        }

        return Joiner.on(", ").join(states);
    }
}
