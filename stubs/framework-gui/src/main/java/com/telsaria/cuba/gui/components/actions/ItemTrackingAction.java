/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.Set;

/** An action applicable only while its list component has a selection; it refreshes as the selection changes. */
public class ItemTrackingAction extends ListAction implements CollectionDatasource.CollectionChangeListener {

    public ItemTrackingAction(String id) {
        this(null, id);
    }

    public ItemTrackingAction(ListComponent target, String id) {
        super(id);
        setTarget(target);
    }

    @Override
    protected boolean isApplicable() {
        return target != null && !target.getSelected().isEmpty();
    }

    @Override
    public void setTarget(ListComponent target) {
        this.target = target;
        if (target != null && target.getDatasource() != null) {
            target.getDatasource().addItemChangeListener(e -> refreshState());
            target.getDatasource().addCollectionChangeListener(this);
        }
    }

    @Override
    public void collectionChanged(CollectionDatasource.CollectionChangeEvent e) {
        refreshState();
    }

    @SuppressWarnings("unchecked")
    protected Set<Entity> getSelected() {
        return target.getSelected();
    }
}
