/*
 * A standard collector in which either a "Started" or an "Improvement" assignment marks where a
 * new iteration begins.
 */
package com.telsaria.thesis.web.app.cardroles;

import com.google.common.collect.Lists;

import java.util.Collection;

public class EndorsementAssignmentsCollector extends StandardAssignmentsCollector {

    @Override
    protected Collection<String> getProcessNewIterationStates() {
        return Lists.newArrayList("Started", "Improvement");
    }

    @Override
    public String getProcessInitiatorRoleCode() {
        return "Initiator";
    }
}
