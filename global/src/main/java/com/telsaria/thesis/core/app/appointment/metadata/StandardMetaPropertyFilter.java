/*
 * Rejects properties listed as "Class.property" strings in the excluded set. The strings are
 * resolved into property objects lazily on the first apply call and cached, so changing the
 * excluded set after that call has no effect.
 */
package com.telsaria.thesis.core.app.appointment.metadata;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;

import java.util.HashSet;
import java.util.Set;

public class StandardMetaPropertyFilter implements MetaPropertyFilter {

    private Set<String> excluded;

    private Set<MetaProperty> excludedProperties;

    @Override
    public boolean apply(MetaProperty metaProperty) {
        initProperties();
        return !excludedProperties.contains(metaProperty);
    }

    protected void initProperties() {
        if (excludedProperties == null) {
            excludedProperties = new HashSet<>();
            loadExcludedProperties();
        }
    }

    private void loadExcludedProperties() {
        if (excluded != null) {
            Metadata metadata = AppBeans.get(Metadata.NAME);
            for (String propertyDescriptor : excluded) {
                // Only entries with exactly one dot are used; entries such as "name" or "a.b.c"
                // are skipped.
                String[] descriptors = propertyDescriptor.split("\\.");
                if (descriptors.length == 2) {
                    MetaClass metaClass = metadata.getClassNN(descriptors[0]);
                    excludedProperties.add(metaClass.getPropertyNN(descriptors[1]));
                }
            }
        }
    }

    public Set<String> getExcluded() {
        return excluded;
    }

    public void setExcluded(Set<String> excluded) {
        this.excluded = excluded;
    }
}
