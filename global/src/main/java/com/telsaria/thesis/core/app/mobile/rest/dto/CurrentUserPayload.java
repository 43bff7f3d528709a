/*
 * Bundles a TsUser and a CurrentUserInfo into one Serializable object. Both fields start null, and
 * each setter returns the instance so both can be set in one chained expression.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import com.telsaria.thesis.core.entity.TsUser;

import java.io.Serializable;

public class CurrentUserPayload implements Serializable {

    protected TsUser user;

    protected CurrentUserInfo currentUserInfo;

    public TsUser getUser() {
        return user;
    }

    public CurrentUserPayload setUser(TsUser user) {
        this.user = user;
        return this;
    }

    public CurrentUserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    public CurrentUserPayload setCurrentUserInfo(CurrentUserInfo currentUserInfo) {
        this.currentUserInfo = currentUserInfo;
        return this;
    }
}
