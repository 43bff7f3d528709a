/*
 * Carries one client update of a card: the action id, the sync it belongs to, whether the server
 * should skip its concurrent-modification check, and the new property values keyed by property
 * name. The three overridden getters come from MobileClientCardAction; the properties map exists
 * only on this class.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.action;

import java.util.Map;
import java.util.UUID;

/**
 * The "update" action of the mobile client: new values of card properties, by property name.
 */
public class MobileClientCardUpdateAction implements MobileClientCardAction {

    private static final long serialVersionUID = 1857334216693325531L;

    protected String actionId;

    protected UUID syncId;

    protected boolean skipConcurrentModificationCheck;

    /**
     * Stored and returned as given, with no copy. A caller that changes the map after
     * setProperties therefore changes this action too, and null stays null.
     */
    protected Map<String, Object> properties;

    @Override
    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    @Override
    public UUID getSyncId() {
        return syncId;
    }

    public void setSyncId(UUID syncId) {
        this.syncId = syncId;
    }

    @Override
    public boolean isSkipConcurrentModificationCheck() {
        return skipConcurrentModificationCheck;
    }

    public void setSkipConcurrentModificationCheck(boolean skipConcurrentModificationCheck) {
        this.skipConcurrentModificationCheck = skipConcurrentModificationCheck;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
