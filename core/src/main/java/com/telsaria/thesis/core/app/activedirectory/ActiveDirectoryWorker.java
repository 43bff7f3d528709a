package com.telsaria.thesis.core.app.activedirectory;

import com.telsaria.thesis.core.entity.TsUser;

import javax.annotation.Nullable;

/**
 * Users of an Active Directory login: whether external (AD) authentication is on, and the user of a
 * login written in one of the AD forms.
 */
public interface ActiveDirectoryWorker {

    String NAME = "thesis_ActiveDirectoryWorker";

    /** True when "thesis.web.externalAuthentication" is on. */
    boolean externalAuthenticationEnabled();

    /**
     * The active user of the login; with external authentication on, the login converted to the
     * "DOMAIN\\user" form is tried first.
     */
    @Nullable
    TsUser loadUserWithLoginConversion(String login);
}
