/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;

import java.util.Set;

/** Takes the selected instances out of the list (its datasource) without deleting them. */
public class ExcludeAction extends RemoveAction {

    public ExcludeAction(ListComponent target, boolean autocommit, boolean confirm, String id) {
        super(target, autocommit, id);
        this.confirm = confirm;
    }

    @Override
    protected String getDefaultCaption() {
        return messages().getMainMessage("actions.Exclude");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doRemove(Set selected, boolean autocommit) {
        CollectionDatasource ds = target.getDatasource();
        for (Object item : selected) {
            ds.excludeItem((Entity) item);
        }
        if (autocommit && ds.getCommitMode() != Datasource.CommitMode.PARENT) {
            ds.commit();
        }
    }
}
