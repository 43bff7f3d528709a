/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.core.entity.Entity;

import java.io.Serializable;
import java.util.*;

/** Entities to store and to remove in one transaction. */
public class CommitContext implements Serializable {

    private final Collection<Entity> commitInstances = new LinkedHashSet<>();
    private final Collection<Entity> removeInstances = new LinkedHashSet<>();
    private final Map<Object, View> views = new HashMap<>();
    private boolean softDeletion = true;

    public CommitContext() {
    }

    public CommitContext(Entity... commitInstances) {
        this.commitInstances.addAll(Arrays.asList(commitInstances));
    }

    public CommitContext(Collection commitInstances) {
        this.commitInstances.addAll(commitInstances);
    }

    public CommitContext(Collection commitInstances, Collection removeInstances) {
        this.commitInstances.addAll(commitInstances);
        this.removeInstances.addAll(removeInstances);
    }

    public CommitContext addInstanceToCommit(Entity entity) {
        commitInstances.add(entity);
        return this;
    }

    public CommitContext addInstanceToCommit(Entity entity, View view) {
        commitInstances.add(entity);
        if (view != null) {
            views.put(entity, view);
        }
        return this;
    }

    public CommitContext addInstanceToRemove(Entity entity) {
        removeInstances.add(entity);
        return this;
    }

    public Collection<Entity> getCommitInstances() {
        return commitInstances;
    }

    public Collection<Entity> getRemoveInstances() {
        return removeInstances;
    }

    public Map<Object, View> getViews() {
        return views;
    }

    /** Whether the row-level security of the current user applies to the commit. */
    private boolean authorizationRequired;

    public boolean isAuthorizationRequired() {
        return authorizationRequired;
    }

    public CommitContext setAuthorizationRequired(boolean authorizationRequired) {
        this.authorizationRequired = authorizationRequired;
        return this;
    }

    public boolean isSoftDeletion() {
        return softDeletion;
    }

    public void setSoftDeletion(boolean softDeletion) {
        this.softDeletion = softDeletion;
    }

    public void setCommitInstances(Collection commitInstances) {
        this.commitInstances.clear();
        this.commitInstances.addAll(commitInstances);
    }

    public void setRemoveInstances(Collection removeInstances) {
        this.removeInstances.clear();
        this.removeInstances.addAll(removeInstances);
    }
}
