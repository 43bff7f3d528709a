/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.usergroup;

import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.workflow.core.entity.UserGroup;

import javax.inject.Inject;

/** The browser of user groups. */
public class UserGroupBrowser extends AbstractLookup {

    @Inject
    protected UserSession userSession;

    /** A user's own (not global) group can be edited; a global group only by a subclass's rule. */
    protected boolean getUserGroupEditable(UserGroup item) {
        return item != null && !Boolean.TRUE.equals(item.getGlobal());
    }
}
