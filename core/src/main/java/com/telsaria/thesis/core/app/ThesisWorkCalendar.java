/*
 * Keeps work calendar caches consistent across a cluster. A local invalidateCache clears this
 * node's cache and broadcasts a message, and the listener registered at injection clears the cache
 * on the nodes that receive it.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.workflow.core.app.WorkCalendar;

import java.io.Serializable;

import javax.inject.Inject;

public class ThesisWorkCalendar extends WorkCalendar {

    private ClusterManagerAPI clusterManager;

    @Inject
    public void setClusterManager(ClusterManagerAPI clusterManager) {
        this.clusterManager = clusterManager;
        // clusterManager is set only here, so it must be injected before invalidateCache is
        // called.
        clusterManager.addListener(InvalidateWorkCalendarMsg.class,
                new ClusterListenerAdapter<InvalidateWorkCalendarMsg>() {
                    @Override
                    public void receive(InvalidateWorkCalendarMsg message) {
                        // Calls the parent method directly rather than the override, so a received
                        // message clears the cache without broadcasting again.
                        ThesisWorkCalendar.super.invalidateCache();
                    }
                });
    }

    @Override
    public void invalidateCache() {
        super.invalidateCache();
        clusterManager.send(new InvalidateWorkCalendarMsg());
    }

    /**
     * An empty marker used only for its type, Serializable so the cluster manager can send it.
     */
    private static class InvalidateWorkCalendarMsg implements Serializable {
        private static final long serialVersionUID = 6752785211881610651L;
    }
}
