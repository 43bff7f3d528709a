/* Stand-in for the framework's JPA web API add-on (addon jpawebapi), written from the project's callers; not the maker's code. */
package com.telsaria.addon.jpawebapi.api.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** A commit sent to the JPA web API: the instances to store, those to remove, and which of them are new. */
public class CommitRequest {

    protected Collection commitInstances = new ArrayList();
    protected Collection removeInstances = new ArrayList();
    /** The new instances, as "metaClass-id" load-info strings. */
    protected Set<String> newInstanceIds = new HashSet<>();
    protected boolean softDeletion = true;

    public Collection getCommitInstances() {
        return commitInstances;
    }

    public void setCommitInstances(Collection commitInstances) {
        this.commitInstances = commitInstances;
    }

    public Collection getRemoveInstances() {
        return removeInstances;
    }

    public void setRemoveInstances(Collection removeInstances) {
        this.removeInstances = removeInstances;
    }

    public Set<String> getNewInstanceIds() {
        return newInstanceIds;
    }

    public boolean isSoftDeletion() {
        return softDeletion;
    }

    public void setSoftDeletion(boolean softDeletion) {
        this.softDeletion = softDeletion;
    }
}
