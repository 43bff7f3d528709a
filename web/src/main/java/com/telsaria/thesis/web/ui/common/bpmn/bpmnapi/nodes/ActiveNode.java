/*
 * Contract for nodes whose active flag adds ACTIVE_STYLE_NAME to their styles.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

public interface ActiveNode {
    String ACTIVE_STYLE_NAME = "thesis-bpmn-state-active";

    void setActive(boolean active);

    boolean isActive();
}
