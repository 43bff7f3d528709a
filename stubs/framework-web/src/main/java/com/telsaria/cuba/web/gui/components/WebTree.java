/* Stand-in for the framework's Vaadin web tier (the tree component), written from the project's callers; not the maker's
   code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ButtonsPanel;
import com.telsaria.cuba.gui.components.CaptionMode;
import com.telsaria.cuba.gui.components.Tree;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.cuba.web.widgets.CubaTree;
import com.vaadin.data.TreeData;
import com.vaadin.ui.Grid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A tree of the entities of a hierarchical datasource over the Vaadin tree: each item under its parent in the
 * datasource, captioned by its caption property or instance name; the datasource's current item follows the
 * selection; a double click runs the item click action on the clicked item.
 */
public class WebTree<E extends Entity> extends WebAbstractComponent<CubaTree<E>> implements Tree<E> {

    protected HierarchicalDatasource datasource;
    protected String captionProperty;
    protected CaptionMode captionMode = CaptionMode.ITEM;
    protected Action itemClickAction;
    protected ButtonsPanel buttonsPanel;
    protected boolean editable = true;
    protected final List<Action> actions = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public WebTree() {
        component = new CubaTree<>();
        component.setItemCaptionGenerator(this::caption);
        component.addSelectionListener(e -> {
            if (datasource != null) {
                E selected = getSingleSelected();
                if (datasource.getItem() != selected) {
                    datasource.setItem(selected);
                }
            }
        });
        component.addItemClickListener(e -> {
            if (e.getMouseEventDetails().isDoubleClick() && itemClickAction != null && itemClickAction.isEnabled()) {
                setSelected(e.getItem());
                itemClickAction.actionPerform(this);
            }
        });
    }

    protected String caption(E item) {
        if (captionMode == CaptionMode.PROPERTY && captionProperty != null) {
            Object value = ((Instance) item).getValueEx(captionProperty);
            return value == null ? "" : value.toString();
        }
        return ((Instance) item).getInstanceName();
    }

    @Override
    public void setDatasource(HierarchicalDatasource datasource) {
        this.datasource = datasource;
        if (datasource != null) {
            datasource.addCollectionChangeListener(e -> refreshItems());
        }
        refreshItems();
    }

    @Override
    public CollectionDatasource getDatasource() {
        return datasource;
    }

    /** Puts the datasource's entities into the Vaadin tree, each under its parent. */
    @SuppressWarnings("unchecked")
    protected void refreshItems() {
        Set<E> selected = getSelected();
        TreeData<E> data = component.getTreeData();
        data.clear();
        if (datasource != null) {
            addItems(data, null, datasource.getRootItemIds());
        }
        component.getDataProvider().refreshAll();
        for (E item : selected) {
            if (data.contains(item)) {
                component.select(item);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected void addItems(TreeData<E> data, E parent, Collection<?> ids) {
        for (Object id : ids) {
            E item = (E) datasource.getItem(id);
            if (item != null && !data.contains(item)) {
                data.addItem(parent, item);
                addItems(data, item, datasource.getChildren(id));
            }
        }
    }

    @Override
    public void refresh() {
        if (datasource != null) {
            datasource.refresh();
        }
        refreshItems();
    }

    @Override
    public void expandTree() {
        component.expand(component.getItems().toArray(size -> (E[]) new Entity[size]));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void expand(Object itemId) {
        E item = datasource == null ? null : (E) datasource.getItem(itemId);
        if (item != null) {
            component.expand(item);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void collapse(Object itemId) {
        E item = datasource == null ? null : (E) datasource.getItem(itemId);
        if (item != null) {
            component.collapse(item);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isExpanded(Object itemId) {
        E item = datasource == null ? null : (E) datasource.getItem(itemId);
        return item != null && component.isExpanded(item);
    }

    // selection

    @Override
    public boolean isMultiSelect() {
        return component.getSelectionModel() instanceof com.vaadin.data.SelectionModel.Multi;
    }

    @Override
    public void setMultiSelect(boolean multiselect) {
        component.setSelectionMode(multiselect ? Grid.SelectionMode.MULTI : Grid.SelectionMode.SINGLE);
    }

    @Override
    public E getSingleSelected() {
        Set<E> selected = getSelected();
        return selected.isEmpty() ? null : selected.iterator().next();
    }

    @Override
    public Set<E> getSelected() {
        return new LinkedHashSet<>(component.getSelectedItems());
    }

    @Override
    public void setSelected(E item) {
        setSelected(item == null ? Collections.emptySet() : Collections.singleton(item));
    }

    @Override
    public void setSelected(Collection<E> items) {
        component.getSelectionModel().deselectAll();
        for (E item : items) {
            component.select(item);
        }
    }

    // actions

    @Override
    public void setItemClickAction(Action action) {
        this.itemClickAction = action;
    }

    @Override
    public Action getItemClickAction() {
        return itemClickAction;
    }

    @Override
    public void addAction(Action action, int index) {
        Action old = getAction(action.getId());
        if (old != null) {
            index = actions.indexOf(old);
            actions.remove(old);
        }
        actions.add(Math.min(index, actions.size()), action);
        // a list action's state follows the security (its entity's permissions) and the list
        if (action instanceof com.telsaria.cuba.gui.components.actions.ListAction) {
            action.refreshState();
        }
    }

    @Override
    public void removeAction(Action action) {
        actions.remove(action);
    }

    @Override
    public Collection<Action> getActions() {
        return Collections.unmodifiableList(actions);
    }

    // captions, buttons panel, editable

    @Override
    public String getCaptionProperty() {
        return captionProperty;
    }

    @Override
    public void setCaptionProperty(String captionProperty) {
        this.captionProperty = captionProperty;
        this.captionMode = captionProperty != null ? CaptionMode.PROPERTY : CaptionMode.ITEM;
        component.getDataProvider().refreshAll();
    }

    @Override
    public void setCaptionMode(CaptionMode captionMode) {
        this.captionMode = captionMode;
        component.getDataProvider().refreshAll();
    }

    @Override
    public ButtonsPanel getButtonsPanel() {
        return buttonsPanel;
    }

    @Override
    public void setButtonsPanel(ButtonsPanel panel) {
        this.buttonsPanel = panel;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** The expand and collapse listeners declare nothing to call. */
    @Override
    public void addExpandListener(ExpandListener<E> listener) {
    }

    /**
     * The listener is dropped and never called in this stub, unlike the framework's tree, which
     * calls its collapse listeners when a node is collapsed.
     */
    @Override
    public void addCollapseListener(CollapseListener<E> listener) {
    }
}
