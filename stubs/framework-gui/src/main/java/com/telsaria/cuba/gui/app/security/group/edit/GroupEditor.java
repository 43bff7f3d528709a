/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.security.group.edit;

import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.security.entity.Group;

import javax.inject.Inject;

/** The editor of an access group; the parent field shows for existing groups and a predefined group is read-only. */
public class GroupEditor extends AbstractEditor<Group> {

    @Inject
    protected PickerField parentField;

    @Override
    protected void postInit() {
        Group group = getItem();
        if (group == null) {
            return;
        }
        parentField.setVisible(!PersistenceHelper.isNew(group));
        if (group.isPredefined()) {
            setReadOnly(true);
        }
    }
}
