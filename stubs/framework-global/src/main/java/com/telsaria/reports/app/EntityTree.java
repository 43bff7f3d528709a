/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.app;

import java.io.Serializable;

/** The entity of a report wizard and its properties as a tree. */
public class EntityTree implements Serializable {

    private static final long serialVersionUID = 1L;

    protected EntityTreeNode entityTreeRootNode;

    public EntityTreeNode getEntityTreeRootNode() {
        return entityTreeRootNode;
    }

    public void setEntityTreeRootNode(EntityTreeNode entityTreeRootNode) {
        this.entityTreeRootNode = entityTreeRootNode;
    }
}
