/*
 * Extends the reassignment details for a card and role with a flag that says whether the
 * reassignment is global.
 */
package com.telsaria.thesis.core.global;

import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.ReassignInfo;

import java.util.List;

public class DocReassignInfo extends ReassignInfo {
    /**
     * Stays false unless set through the full constructor or the setter.
     */
    protected boolean globalReassign = false;

    public DocReassignInfo(Card card, String role, List<String> visibleRoles, boolean commentVisible,
                           boolean commentRequired, boolean globalReassign) {
        super(card, role, visibleRoles, commentVisible, commentRequired);
        this.globalReassign = globalReassign;
    }

    public DocReassignInfo(Card card, String role, List<String> visibleRoles) {
        // Short form: the comment is neither visible nor required, and the reassignment is not
        // global.
        this(card, role, visibleRoles, false, false, false);
    }

    public boolean isGlobalReassign() {
        return globalReassign;
    }

    public void setGlobalReassign(boolean globalReassign) {
        this.globalReassign = globalReassign;
    }
}
