/*
 * The base builder takes its custom descriptors from customDescriptors. The override returns the
 * base descriptors first, then one CustomConditionDescriptor for each dynamic custom filter, in
 * the collection's iteration order. Each of these is built from the filter's id, condition and
 * attribute map, and the collection is read anew each time the method runs.
 */
package com.telsaria.thesis.web.gui.components.filter.addcondition;

import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.filter.ConditionsTree;
import com.telsaria.cuba.gui.components.filter.addcondition.ConditionDescriptorsTreeBuilder;
import com.telsaria.cuba.gui.components.filter.descriptor.AbstractConditionDescriptor;
import com.telsaria.cuba.gui.components.filter.descriptor.CustomConditionDescriptor;
import com.telsaria.thesis.web.gui.components.filter.DynamicCustomFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Descriptors tree of the filter's "add condition" lookup with the custom conditions a screen added at run time
 * (its dynamic custom filters) among the custom conditions.
 */
public class ThesisConditionDescriptorsTreeBuilder extends ConditionDescriptorsTreeBuilder {

    /**
     * Empty by default, and reset to empty when null is passed, so the override adds nothing until
     * filters are set.
     */
    protected Collection<DynamicCustomFilter> dynamicCustomFilters = Collections.emptyList();

    public ThesisConditionDescriptorsTreeBuilder(Filter filter, int hierarchyDepth, boolean hideDynamicAttributes,
                                                 boolean hideCustomConditions, ConditionsTree conditionsTree) {
        super(filter, hierarchyDepth, hideDynamicAttributes, hideCustomConditions, conditionsTree);
    }

    public void setDynamicCustomFilters(Collection<DynamicCustomFilter> dynamicCustomFilters) {
        this.dynamicCustomFilters = dynamicCustomFilters == null ? Collections.emptyList() : dynamicCustomFilters;
    }

    @Override
    protected List<AbstractConditionDescriptor> customDescriptors() {
        List<AbstractConditionDescriptor> result = new ArrayList<>(super.customDescriptors());
        for (DynamicCustomFilter customFilter : dynamicCustomFilters) {
            Map<String, String> attributes = customFilter.getAttributes();
            // A blank attribute counts as missing, e.g. id "byAuthor" with no name or caption
            // gives name and caption "byAuthor", while a caption "Author" would be used as is.
            String name = StringUtils.defaultIfBlank(attributes.get("name"), customFilter.getId());
            String caption = StringUtils.defaultIfBlank(attributes.get("caption"), name);
            // Each filter needs a non-null attribute map. An absent "join" passes null, as does an
            // absent "paramClass" through paramClass.
            result.add(new CustomConditionDescriptor(name, caption, customFilter.getCondition(), attributes.get("join"),
                    paramClass(attributes.get("paramClass")), filterComponentName));
        }
        return result;
    }

    /**
     * A blank class name means no parameter class. A name that cannot be loaded throws
     * IllegalArgumentException with the cause, which ends the whole customDescriptors call.
     */
    protected Class paramClass(String className) {
        if (StringUtils.isBlank(className)) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown parameter class of a custom condition: " + className, e);
        }
    }
}
