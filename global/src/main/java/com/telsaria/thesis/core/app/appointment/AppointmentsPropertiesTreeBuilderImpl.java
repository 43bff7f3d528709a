/*
 * Produces a property-path tree for a metaclass by handing the work to a new
 * MetaPropertiesTreeBuilder on each build call. That builder gets the dynamic-attributes flag from
 * AppointmentConfig and, when they are set, this bean's filters. The config is read in the
 * injected setup method, so build relies on that injection having run first.
 */
package com.telsaria.thesis.core.app.appointment;

import com.telsaria.bali.datastruct.Tree;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.core.app.appointment.metadata.MetaPropertiesTreeBuilder;
import com.telsaria.thesis.core.app.appointment.metadata.MetaPropertyFilter;
import com.telsaria.thesis.core.config.AppointmentConfig;

import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(AppointmentsPropertiesTreeBuilder.NAME)
public class AppointmentsPropertiesTreeBuilderImpl implements AppointmentsPropertiesTreeBuilder {
    private AppointmentConfig appointmentConfig;
    /**
     * Null until setFilters is called, in which case build passes no filters.
     */
    private Set<MetaPropertyFilter> filters;

    @Inject
    protected void setup(Configuration configuration) {
        appointmentConfig = configuration.getConfig(AppointmentConfig.class);
    }

    @Override
    public Tree<MetaPropertyPath> build(MetaClass metaClass) {
        // Creating a builder per call keeps settings from one build out of the next.
        MetaPropertiesTreeBuilder metaPropertiesTreeBuilder = new MetaPropertiesTreeBuilder();
        metaPropertiesTreeBuilder.setUseDynamicAttributes(appointmentConfig.getUseDynamicAttributes());
        if (getFilters() != null) {
            metaPropertiesTreeBuilder.setFilters(getFilters());
        }
        return metaPropertiesTreeBuilder.build(metaClass);
    }

    public Set<MetaPropertyFilter> getFilters() {
        return filters;
    }

    public void setFilters(Set<MetaPropertyFilter> filters) {
        this.filters = filters;
    }
}
