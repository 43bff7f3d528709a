/*
 * Tied-out future node without a role whose label is the localized text of its activity name. The
 * label is kept in step whenever the activity name changes, and the node can also act as a root of
 * a BpmnFuture.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFuture;
import com.telsaria.workflow.core.entity.Proc;
import com.vaadin.bpmn.client.NodeType;

public class WaitingActivityNode extends FutureStateNode implements ThesisNodeWithFuture {
    protected boolean active;
    /**
     * Kept so setActivityName can reload the label from the same messages pack.
     */
    protected Proc proc;
    protected BpmnFuture bpmnFuture;

    public WaitingActivityNode(String activityName, Proc proc) {
        super("", NodeType.SIMPLE, null, activityName);
        this.proc = proc;
        tiedOut = true;
        label = getLocalState(activityName, proc.getMessagesPack());
    }

    @Override
    public void setActivityName(String activityName) {
        super.setActivityName(activityName);
        // Runs after super stores the name; setting "A, B" replaces the label with the localized A
        // and B joined by ", ".
        label = getLocalState(activityName, proc.getMessagesPack());
    }

    @Override
    public BpmnFuture getFuture() {
        return bpmnFuture;
    }

    @Override
    public void setFuture(BpmnFuture bpmnFuture) {
        this.bpmnFuture = bpmnFuture;
        bpmnFuture.addRoot(this);
    }
}
