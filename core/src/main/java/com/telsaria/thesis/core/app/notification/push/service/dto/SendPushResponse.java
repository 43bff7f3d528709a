/*
 * Holds the per-notification results parsed from the push service's JSON reply.
 */
package com.telsaria.thesis.core.app.notification.push.service.dto;

import java.util.List;

public class SendPushResponse {

    protected List<SendPushResult> results;

    public List<SendPushResult> getResults() {
        return results;
    }

    public void setResults(List<SendPushResult> results) {
        this.results = results;
    }

    /**
     * Multi-line text used when the reply is logged or returned to a JMX caller.
     */
    @Override
    public String toString() {
        return "SendPushResponse{\n" +
                "   results=" + results +  "\n" +
                '}';
    }
}
