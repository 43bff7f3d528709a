/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.addcondition;

import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.filter.ConditionsTree;
import com.telsaria.cuba.gui.components.filter.descriptor.AbstractConditionDescriptor;
import com.telsaria.cuba.gui.components.filter.descriptor.CustomConditionCreator;
import com.telsaria.cuba.gui.components.filter.descriptor.DynamicAttributesConditionCreator;
import com.telsaria.cuba.gui.components.filter.descriptor.HeaderConditionDescriptor;
import com.telsaria.cuba.gui.components.filter.descriptor.PropertyConditionDescriptor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The conditions a filter offers to add: a "propertyConditions" heading with the persistent properties of the
 * filtered entity (simple values and references), a "customConditions" heading with the custom conditions, then the
 * creators of new custom and dynamic-attribute conditions unless hidden.
 */
public class ConditionDescriptorsTreeBuilder {

    protected static final String MESSAGES_PACK = "com.telsaria.cuba.gui.components.filter";

    protected final Filter filter;
    /**
     * Stored but not read anywhere in this stub, which offers only the entity's own properties;
     * the framework's builder also goes into reference properties, down to this many levels.
     */
    protected final int hierarchyDepth;
    protected final boolean hideDynamicAttributes;
    protected final boolean hideCustomConditions;
    protected final ConditionsTree conditionsTree;
    protected final String filterComponentName;

    public ConditionDescriptorsTreeBuilder(Filter filter, int hierarchyDepth, boolean hideDynamicAttributes,
                                           boolean hideCustomConditions, ConditionsTree conditionsTree) {
        this.filter = filter;
        this.hierarchyDepth = hierarchyDepth;
        this.hideDynamicAttributes = hideDynamicAttributes;
        this.hideCustomConditions = hideCustomConditions;
        this.conditionsTree = conditionsTree;
        this.filterComponentName = filter.getId() == null ? "genericFilter" : filter.getId();
    }

    public Tree<AbstractConditionDescriptor> build() {
        Messages messages = AppBeans.get(Messages.NAME);
        Tree<AbstractConditionDescriptor> tree = new Tree<>();

        Node<AbstractConditionDescriptor> propertyHeader = new Node<>(new HeaderConditionDescriptor("propertyConditions",
                messages.getMessage(MESSAGES_PACK, "filter.addCondition.propertyConditions"), filterComponentName));
        for (AbstractConditionDescriptor descriptor : propertyDescriptors()) {
            propertyHeader.addChild(new Node<>(descriptor));
        }
        tree.getRootNodes().add(propertyHeader);

        Node<AbstractConditionDescriptor> customHeader = new Node<>(new HeaderConditionDescriptor("customConditions",
                messages.getMessage(MESSAGES_PACK, "filter.addCondition.customConditions"), filterComponentName));
        for (AbstractConditionDescriptor descriptor : customDescriptors()) {
            customHeader.addChild(new Node<>(descriptor));
        }
        tree.getRootNodes().add(customHeader);

        if (!hideCustomConditions) {
            tree.getRootNodes().add(new Node<>(new CustomConditionCreator(
                    messages.getMessage(MESSAGES_PACK, "filter.customConditionCreator"), filterComponentName)));
        }
        if (!hideDynamicAttributes) {
            tree.getRootNodes().add(new Node<>(new DynamicAttributesConditionCreator(
                    messages.getMessage(MESSAGES_PACK, "filter.dynamicAttributeConditionCreator"), filterComponentName)));
        }
        return tree;
    }

    /** A descriptor per persistent, non-system property of the filtered entity that holds one value. */
    protected List<AbstractConditionDescriptor> propertyDescriptors() {
        List<AbstractConditionDescriptor> result = new ArrayList<>();
        if (filter.getDatasource() == null) {
            return result;
        }
        MetaClass metaClass = filter.getDatasource().getMetaClass();
        Metadata metadata = AppBeans.get(Metadata.NAME);
        MetadataTools tools = metadata.getTools();
        MessageTools messageTools = AppBeans.get(MessageTools.NAME);
        for (MetaProperty property : metaClass.getProperties()) {
            if (tools.isSystem(property) || !tools.isPersistent(property)
                    || property.getRange() == null || property.getRange().getCardinality().isMany()) {
                continue;
            }
            result.add(new PropertyConditionDescriptor(property.getName(), messageTools.getPropertyCaption(property),
                    property.getJavaType(), filterComponentName));
        }
        result.sort(Comparator.comparing(AbstractConditionDescriptor::getLocCaption,
                Comparator.nullsLast(Comparator.naturalOrder())));
        return result;
    }

    /** The custom conditions offered; none unless a subclass gives them. */
    protected List<AbstractConditionDescriptor> customDescriptors() {
        // Always empty in this stub unless a subclass overrides it; the framework's builder fills
        // this heading from the custom conditions declared for the filter.
        return new ArrayList<>();
    }
}
