/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.FrameContext;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The datasources of a screen: looks them up by id (here or in the parent context) and commits them in one go. */
public class DsContextImpl implements DsContextImplementation {

    protected final Map<String, Datasource> datasourceMap = new LinkedHashMap<>();
    protected final DataSupplier dataSupplier;
    protected FrameContext frameContext;
    protected DsContext parent;
    protected final List<DsContext> children = new ArrayList<>();
    protected final List<BeforeCommitListener> beforeCommitListeners = new ArrayList<>();
    protected final List<AfterCommitListener> afterCommitListeners = new ArrayList<>();
    protected final List<CommitListener> commitListeners = new ArrayList<>();

    public DsContextImpl(DataSupplier dataSupplier) {
        this.dataSupplier = dataSupplier;
    }

    @Override
    public FrameContext getFrameContext() {
        return frameContext;
    }

    /** The frame whose parameters and component values the queries read ({@code param$}, {@code component$}). */
    public void setFrameContext(FrameContext frameContext) {
        this.frameContext = frameContext;
    }

    public void setParent(DsContext parent) {
        this.parent = parent;
        if (parent != null && parent.getChildren() != null && !parent.getChildren().contains(this)) {
            parent.getChildren().add(this);
        }
    }

    @Override
    public DsContext getParent() {
        return parent;
    }

    @Override
    public List<DsContext> getChildren() {
        return children;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Datasource> T get(String name) {
        Datasource ds = datasourceMap.get(name);
        // A dotted name gives null in this stub, and the parent context is not asked. The
        // framework instead reads the part before the dot as the id of a nested frame and looks
        // the rest up in that frame's context.
        if (ds == null && name != null && name.contains(".")) {
            return null;
        }
        if (ds == null && parent != null) {
            ds = parent.get(name);
        }
        return (T) ds;
    }

    @Override
    public Datasource getNN(String name) {
        Datasource ds = get(name);
        if (ds == null) {
            throw new IllegalArgumentException("Datasource '" + name + "' is not defined");
        }
        return ds;
    }

    @Override
    public Collection<Datasource> getAll() {
        return Collections.unmodifiableCollection(datasourceMap.values());
    }

    @Override
    public boolean isModified() {
        for (Datasource ds : datasourceMap.values()) {
            if (ds.isModified()) {
                return true;
            }
        }
        for (DsContext child : children) {
            if (child.isModified()) {
                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean commit() {
        List<DatasourceImplementation> toCommit = new ArrayList<>();
        collect(this, toCommit);
        // the nested collections first (the innermost first): they hand their items to their masters and keep them
        // listed until the commit listeners have run
        List<DatasourceImplementation> nested = new ArrayList<>();
        for (int i = toCommit.size() - 1; i >= 0; i--) {
            if (toCommit.get(i) instanceof CollectionPropertyDatasourceImpl
                    && toCommit.get(i).getCommitMode() == Datasource.CommitMode.PARENT) {
                ((CollectionPropertyDatasourceImpl<?, ?>) toCommit.get(i)).handOver();
                nested.add(toCommit.get(i));
            }
        }
        toCommit.clear();
        collect(this, toCommit);
        Set<Entity> toSave = new LinkedHashSet<>();
        Set<Entity> toRemove = new LinkedHashSet<>();
        // the core gives each stored instance back with its datasource's view loaded (its editor goes on with it)
        Map<Object, View> views = new HashMap<>();
        for (DatasourceImplementation ds : toCommit) {
            if (ds.getMetaClass() != null
                    && !ds.getMetaClass().getJavaClass().isAnnotationPresent(javax.persistence.Entity.class)) {
                // a datasource of non-persistent entities (made up in the screen) has nothing to store
                continue;
            }
            if (ds.getCommitMode() == Datasource.CommitMode.DATASTORE && ds.isAllowCommit()) {
                List<Entity> saved = new ArrayList<>(ds.getItemsToCreate());
                saved.addAll(ds.getItemsToUpdate());
                toSave.addAll(saved);
                toRemove.addAll(ds.getItemsToDelete());
                for (Entity item : saved) {
                    // the view is of the datasource's entity: not of the items its nested lists handed it
                    if (ds.getView() != null && ds.getView().getEntityClass().isInstance(item)) {
                        views.putIfAbsent(item, ds.getView());
                    }
                }
            } else if (ds.getCommitMode() == Datasource.CommitMode.PARENT) {
                ds.commit();
            }
        }
        toSave.removeAll(toRemove);
        if (toSave.isEmpty() && toRemove.isEmpty()) {
            nested.forEach(DatasourceImplementation::clearCommitLists);
            return false;
        }
        CommitContext context = new CommitContext(toSave, toRemove);
        context.getViews().putAll(views);
        fireBeforeCommit(context);
        nested.forEach(DatasourceImplementation::clearCommitLists);
        Set<Entity> result = dataSupplier.commit(context);
        for (DatasourceImplementation ds : toCommit) {
            if (ds.getCommitMode() == Datasource.CommitMode.DATASTORE) {
                ds.committed(result);
            }
        }
        committedNested(this, result);
        fireAfterCommit(context, result);
        return true;
    }

    /** The listeners of the context, then those of its children (its frames' contexts, committed with it). */
    protected void fireBeforeCommit(CommitContext context) {
        for (BeforeCommitListener l : new ArrayList<>(beforeCommitListeners)) {
            l.beforeCommit(context);
        }
        for (CommitListener l : new ArrayList<>(commitListeners)) {
            l.beforeCommit(context);
        }
        for (DsContext child : children) {
            if (child instanceof DsContextImpl) {
                ((DsContextImpl) child).fireBeforeCommit(context);
            }
        }
    }

    protected void fireAfterCommit(CommitContext context, Set<Entity> result) {
        for (AfterCommitListener l : new ArrayList<>(afterCommitListeners)) {
            l.afterCommit(context, result);
        }
        for (CommitListener l : new ArrayList<>(commitListeners)) {
            l.afterCommit(context, result);
        }
        for (DsContext child : children) {
            if (child instanceof DsContextImpl) {
                ((DsContextImpl) child).fireAfterCommit(context, result);
            }
        }
    }

    private static void collect(DsContext context, List<DatasourceImplementation> result) {
        for (Datasource ds : context.getAll()) {
            if (ds.isModified() && ds instanceof DatasourceImplementation) {
                result.add((DatasourceImplementation) ds);
            }
        }
        for (DsContext child : context.getChildren()) {
            collect(child, result);
        }
    }

    /** Tells the nested datasources of the context and its children (masters first) of the stored instances. */
    private static void committedNested(DsContext context, Set<Entity> result) {
        for (Datasource ds : context.getAll()) {
            if (ds instanceof CollectionPropertyDatasourceImpl || ds instanceof PropertyDatasourceImpl) {
                ((DatasourceImplementation<?>) ds).committed(result);
            }
        }
        for (DsContext child : context.getChildren()) {
            committedNested(child, result);
        }
    }

    @Override
    public void refresh() {
        for (Datasource ds : datasourceMap.values()) {
            if (ds instanceof CollectionDatasource) {
                ds.refresh();
            }
        }
    }

    @Override
    public DataSupplier getDataSupplier() {
        return dataSupplier;
    }

    @Override
    public void register(Datasource datasource) {
        datasourceMap.put(datasource.getId(), datasource);
        if (datasource instanceof DatasourceImplementation) {
            ((DatasourceImplementation) datasource).setDsContext(this);
        }
    }

    @Override
    public void addBeforeCommitListener(BeforeCommitListener listener) {
        beforeCommitListeners.add(listener);
    }

    @Override
    public void addListener(CommitListener listener) {
        commitListeners.add(listener);
    }

    @Override
    public void removeListener(CommitListener listener) {
        commitListeners.remove(listener);
    }
}
