/*
 * Keeps a log of mobile action sync ids so that repeated submissions can be recognised.
 * isActionAlreadyExecuted checks whether an entry with that id exists, and storeAction creates one
 * tied to the current or substituted user; both go through the NewTx helpers.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.entity.mobile.MobileClientActionLog;
import com.telsaria.thesis.utils.NewTx;

import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(MobileClientActionLogManager.NAME)
public class MobileClientActionLogManager {
    public static final String NAME = "thesis_mobileClientActionLogManager";

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionSource userSessionSource;

    public boolean isActionAlreadyExecuted(UUID mobileActionSyncId) {
        return NewTx.find(MobileClientActionLog.class, mobileActionSyncId) != null;
    }

    public void storeAction(UUID mobileActionSyncId) {
        MobileClientActionLog mobileClientActionLog = metadata.create(MobileClientActionLog.class);
        // The sync id becomes the entity's own id, which is what lets isActionAlreadyExecuted find
        // it by that id.
        mobileClientActionLog.setId(mobileActionSyncId);
        mobileClientActionLog.setUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        NewTx.persist(mobileClientActionLog);
    }
}
