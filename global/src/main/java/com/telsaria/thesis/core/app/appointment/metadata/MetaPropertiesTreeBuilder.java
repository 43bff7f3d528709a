/*
 * Builds a tree of property paths for an entity's metadata class, with one node per persistent,
 * non-system property that passes the configured filters. build starts setupProperties at level 0
 * and, when dynamic attributes are on, appends nodes for the class's dynamic attributes at the
 * same root level. Each recursive call raises the level by one and stops once it exceeds depth, so
 * the default of 2 gives root properties plus one level under single-valued reference properties.
 * Set depth, filters and the dynamic-attribute flag before calling build.
 */
package com.telsaria.thesis.core.app.appointment.metadata;

import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributes;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class MetaPropertiesTreeBuilder {
    private boolean useDynamicAttributes;
    private Set<MetaPropertyFilter> filters;
    /**
     * Maximum number of levels in the tree; with 1 only root properties are added, and with 0 or
     * less the tree stays empty, dynamic attributes included.
     */
    private int depth = 2;

    private Metadata metadata;

    public MetaPropertiesTreeBuilder() {
        metadata = AppBeans.get(Metadata.NAME);
    }

    public Tree<MetaPropertyPath> build(MetaClass metaClass) {
        Tree<MetaPropertyPath> tree = new Tree<>();
        setupProperties(metaClass, null, tree.getRootNodes(), 0);
        if (isUseDynamicAttributes()) {
            setupDynamicProperties(metaClass, tree.getRootNodes(), 0);
        }
        return tree;
    }

    private void setupProperties(MetaClass metaClass, MetaPropertyPath parentPropertyPath,
                                 List<Node<MetaPropertyPath>> nodes, int depth) {
        // The parameter is the parent's level (0 for the root call); after the increment it is the
        // level of the nodes this call adds, e.g. with depth 2 a level-2 call still runs but its
        // children at level 3 return at once.
        depth++;
        if (this.depth < depth) {
            return;
        }

        for (MetaProperty property : metaClass.getProperties()) {
            // some filters
            if (metadata.getTools().isSystem(property) || metadata.getTools().isSystemLevel(property))
                continue;
            if (!metadata.getTools().isPersistent(property))
                continue;
            if (!applyFilters(property))
                continue;
            if (property.getRange().isClass() && metadata.getTools().isSystemLevel(property.getRange().asClass()))
                continue;

            MetaPropertyPath mpp;
            if (parentPropertyPath == null) {
                mpp = new MetaPropertyPath(metaClass, property);
            } else {
                // A child path is the parent's property chain plus this property, rooted at the
                // same class as the parent path, so each deeper node holds the whole chain from
                // the root class.
                Collection<MetaProperty> mps = new ArrayList<>(Arrays.asList(parentPropertyPath.getMetaProperties()));
                mps.add(property);
                mpp = new MetaPropertyPath(parentPropertyPath.getMetaClass(),
                        mps.toArray(new MetaProperty[0]));
            }
            Node<MetaPropertyPath> node = new Node<>(mpp);
            nodes.add(node);

            // handle children recursively
            if (setupSubPropertiesAvailable(property)) {
                // Only single-valued references descend, as decided by
                // setupSubPropertiesAvailable; collection properties stay leaves.
                setupProperties(property.getRange().asClass(), mpp, node.getChildren(), depth);
            }
        }
    }

    private void setupDynamicProperties(MetaClass metaClass, List<Node<MetaPropertyPath>> nodes, int depth) {
        depth++;
        if (this.depth < depth) {
            return;
        }

        DynamicAttributes dynamicAttributes = AppBeans.get("cuba_DynamicAttributesService");
        Collection<CategoryAttribute> attributes = dynamicAttributes.getAttributesForMetaClass(metaClass);
        for (CategoryAttribute attribute : attributes) {
            MetaPropertyPath metaPropertyPath = DynamicAttributesUtils.getMetaPropertyPath(metaClass, attribute);
            Node<MetaPropertyPath> node = new Node<>(metaPropertyPath);
            nodes.add(node);
            // An entity-typed attribute gets the regular persistent properties of its entity class
            // as children, prefixed by the attribute's path; dynamic attributes of that class are
            // not added.
            if (attribute.getIsEntity()) {
                setupProperties(metadata.getClassNN(attribute.getJavaClassForEntity()),
                        metaPropertyPath, node.getChildren(), depth);
            }
        }
    }

    private boolean applyFilters(MetaProperty property) {
        // A property passes when no filter set is configured or every filter accepts it; an empty
        // set accepts all.
        return filters == null || filters.stream().allMatch(filter -> filter.apply(property));
    }

    /**
     * Use this method to control creating sub properties levels
     *
     * @param property property to check
     * @return is sub properties available for this property
     */
    protected boolean setupSubPropertiesAvailable(MetaProperty property) {
        return property.getRange().isClass() && !property.getRange().getCardinality().isMany();
    }

    public boolean isUseDynamicAttributes() {
        return useDynamicAttributes;
    }

    public void setUseDynamicAttributes(boolean useDynamicAttributes) {
        this.useDynamicAttributes = useDynamicAttributes;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setFilters(Set<MetaPropertyFilter> filters) {
        this.filters = filters;
    }
}
