/*
 * Declares a per-session flag: update stores whether a session has messages and hasMessages reads
 * it back.
 */
package com.telsaria.thesis.core.app;

import java.util.UUID;

public interface SessionMessagesCheckCache {
    String NAME = "thesis_SessionMessagesCheckCache";

    Boolean hasMessages(UUID sessionId);

    void update(UUID sessionId, Boolean hasMessages);
}
