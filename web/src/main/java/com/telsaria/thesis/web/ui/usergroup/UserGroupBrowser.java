/*
 * User group browser that lets only Administrators or ReferenceEditor role holders edit global
 * groups, keeping the inherited rule for other groups.
 */
package com.telsaria.thesis.web.ui.usergroup;

import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.workflow.core.entity.UserGroup;

import java.util.Map;

import javax.inject.Inject;

public class UserGroupBrowser extends com.telsaria.workflow.gui.app.usergroup.UserGroupBrowser {

    @Inject
    protected UserSessionTools userSessionTools;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
    }

    @Override
    protected boolean getUserGroupEditable(UserGroup item) {
        // For a global group the role check replaces the inherited rule entirely.
        if (item.getGlobal()) {
            return userSessionTools.isSessionUserInAnyRole(userSession,
                    new String[]{"Administrators", "ReferenceEditor"});
        }
        return super.getUserGroupEditable(item);
    }
}
