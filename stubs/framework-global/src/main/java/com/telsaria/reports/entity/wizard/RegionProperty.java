/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.entity.wizard;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.reports.app.EntityTreeNode;

/** One property a report region prints: a node of the entity tree, in its order. */
@MetaClass(name = "report$WizardRegionProperty")
public class RegionProperty extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 1L;

    @MetaProperty
    protected EntityTreeNode entityTreeNode;

    @MetaProperty
    protected Long orderNum;

    public EntityTreeNode getEntityTreeNode() {
        return entityTreeNode;
    }

    public void setEntityTreeNode(EntityTreeNode entityTreeNode) {
        this.entityTreeNode = entityTreeNode;
    }

    public Long getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(Long orderNum) {
        this.orderNum = orderNum;
    }

    public String getHierarchicalNameExceptRoot() {
        return entityTreeNode == null ? null : entityTreeNode.getHierarchicalName();
    }
}
