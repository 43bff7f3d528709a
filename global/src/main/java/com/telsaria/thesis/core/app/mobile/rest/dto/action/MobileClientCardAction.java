/*
 * Common contract for actions the mobile client can run on a card, each identified by an action id
 * string.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.action;

import java.io.Serializable;
import java.util.UUID;

public interface MobileClientCardAction extends Serializable {

    String getActionId();

    /**
     * Deprecated, but still required of every implementation.
     */
    @Deprecated
    UUID getSyncId();

    @Deprecated
    boolean isSkipConcurrentModificationCheck();
}
