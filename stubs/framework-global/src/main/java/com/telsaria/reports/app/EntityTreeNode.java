/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.app;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;

import java.util.ArrayList;
import java.util.List;

/** A node of the report wizard's entity tree: an entity (root) or one of its properties, with the nested ones. */
@MetaClass(name = "report$WizardReportEntityTreeNode")
public class EntityTreeNode extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 1L;

    @MetaProperty
    protected String name;

    @MetaProperty
    protected String localizedName;

    @MetaProperty
    protected EntityTreeNode parent;

    @MetaProperty
    protected List<EntityTreeNode> children = new ArrayList<>();

    protected transient com.telsaria.chile.core.model.MetaClass wrappedMetaClass;

    protected transient com.telsaria.chile.core.model.MetaProperty wrappedMetaProperty;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public void setLocalizedName(String localizedName) {
        this.localizedName = localizedName;
    }

    public EntityTreeNode getParent() {
        return parent;
    }

    public void setParent(EntityTreeNode parent) {
        this.parent = parent;
    }

    public List<EntityTreeNode> getChildren() {
        return children;
    }

    /** The entity of the node (of the root, or of a reference property). */
    public com.telsaria.chile.core.model.MetaClass getWrappedMetaClass() {
        return wrappedMetaClass;
    }

    public void setWrappedMetaClass(com.telsaria.chile.core.model.MetaClass wrappedMetaClass) {
        this.wrappedMetaClass = wrappedMetaClass;
    }

    /** The property of the node (null for the root). */
    public com.telsaria.chile.core.model.MetaProperty getWrappedMetaProperty() {
        return wrappedMetaProperty;
    }

    public void setWrappedMetaProperty(com.telsaria.chile.core.model.MetaProperty wrappedMetaProperty) {
        this.wrappedMetaProperty = wrappedMetaProperty;
    }

    /** The dotted path of the property from the root (empty for the root). */
    public String getHierarchicalName() {
        if (parent == null) {
            return "";
        }
        String parentName = parent.getHierarchicalName();
        return parentName.isEmpty() ? name : parentName + "." + name;
    }
}
