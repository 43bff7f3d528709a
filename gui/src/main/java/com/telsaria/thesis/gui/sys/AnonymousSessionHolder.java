package com.telsaria.thesis.gui.sys;

import com.telsaria.cuba.security.global.UserSession;

/**
 * Getter for anonymous session.
 *
 */
public interface AnonymousSessionHolder {
    /**
     * Returns the session kept for anonymous access.
     */
    UserSession getSession();
}
