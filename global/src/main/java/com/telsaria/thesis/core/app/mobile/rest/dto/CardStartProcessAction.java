/*
 * Extends the process action with a list of process UUIDs available to start. The list starts
 * empty rather than null, and the setter replaces it whole.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

public class CardStartProcessAction extends CardProcessAction {

    protected List<UUID> processIdsAvailableToStart = Lists.newArrayList();

    public List<UUID> getProcessIdsAvailableToStart() {
        return processIdsAvailableToStart;
    }

    public void setProcessIdsAvailableToStart(List<UUID> processIdsAvailableToStart) {
        this.processIdsAvailableToStart = processIdsAvailableToStart;
    }

}
