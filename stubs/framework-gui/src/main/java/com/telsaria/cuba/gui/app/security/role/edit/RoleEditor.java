/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.security.role.edit;

import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.security.entity.Role;

import javax.inject.Inject;

/** The editor of a role: its name grid with the security scope and default-role fields (from its descriptor). */
public class RoleEditor extends AbstractEditor<Role> {

    @Inject
    protected LookupField securityScopeLookup;

    @Inject
    protected CheckBox defaultRole;
}
