/*
 * Adds a global reassignment flag to the reassignment details passed to ReassignInfo.
 */
package com.telsaria.thesis.core.global;

import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.ReassignInfo;

import java.util.List;

public class ThesisReassignInfo extends ReassignInfo {
    protected boolean globalReassign = false;

    public ThesisReassignInfo(Card card, String performerRole, List<String> performerCandidatesRoles, boolean commentVisible, boolean commentRequired, boolean globalReassign){
        super(card, performerRole, performerCandidatesRoles, commentVisible, commentRequired);
        this.globalReassign = globalReassign;
    }

    /**
     * Short form that delegates to the full constructor with the comment hidden, the comment not
     * required and global reassignment off.
     */
    public ThesisReassignInfo(Card card, String performerRole, List<String> performerCandidatesRoles){
        this(card, performerRole, performerCandidatesRoles, false, false, false);
    }

    public boolean isGlobalReassign() {
        return globalReassign;
    }

    public void setGlobalReassign(boolean globalReassign) {
        this.globalReassign = globalReassign;
    }
}
