package com.telsaria.thesis.core.app.mobile.rest.dto.process;

import java.io.Serializable;
import java.util.UUID;

/**
 * Process action the mobile client asks for on a card: the card, the action (transition) name, the assignment it finishes, the handler chain position and the process state it was offered in.
 */
public class ActionRequest implements Serializable {

    private static final long serialVersionUID = 365346830909834350L;

    protected UUID cardId;
    protected String actionName;
    protected String assignmentId;
    protected String handlerId;
    protected String state;

    public UUID getCardId() {
        return cardId;
    }

    public void setCardId(UUID cardId) {
        this.cardId = cardId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(String handlerId) {
        this.handlerId = handlerId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
