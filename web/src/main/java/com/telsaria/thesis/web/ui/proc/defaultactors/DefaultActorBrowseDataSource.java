/*
 * Property datasource for default process actors with a custom sort for the "user" column. An
 * actor with a user sorts by the user's instance name, and one without a user sorts by its
 * strategy's caption. Both kinds of row thus sort together by the text they show. Sorting on any
 * other property uses the base comparator.
 */
package com.telsaria.thesis.web.ui.proc.defaultactors;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.AbstractComparator;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.thesis.core.app.DefaultProcActorsService;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

/**
 * @param <T> entity class
 */
public class DefaultActorBrowseDataSource<T extends TsDefaultProcActor> extends CollectionPropertyDatasourceImpl<T, UUID> {
    protected static final String USER_PROPERTY = "user";
    /**
     * Loaded once in the constructor. A strategy id missing from the map yields a null caption.
     */
    protected Map<String, String> defaultActorStrategiesCaptionsMap;

    public DefaultActorBrowseDataSource() {
        DefaultProcActorsService defaultProcActorsService = AppBeans.get("ts_defaultProcActorsService");
        defaultActorStrategiesCaptionsMap = defaultProcActorsService.getDefaultActorStrategiesCaptionsMap();
    }

    @Override
    protected Comparator<T> createEntityComparator() {
        // Only the first sort criterion is looked at.
        MetaPropertyPath propertyPath = sortInfos[0].getPropertyPath();
        if (isUserMetaPropertyPath(propertyPath)) {
            boolean asc = CollectionDatasource.Sortable.Order.ASC.equals(sortInfos[0].getOrder());
            return new DefaultProcessActorComparator(asc);
        } else {
            return super.createEntityComparator();
        }
    }

    protected boolean isUserMetaPropertyPath(MetaPropertyPath metaPropertyPath) {
        // A path longer than one step, such as "user.name", is rejected here and sorted by the
        // base comparator.
        if (metaPropertyPath != null && metaPropertyPath.getMetaProperties().length <= 1) {
            MetaProperty metaProperty = metaPropertyPath.getMetaProperty();
            return USER_PROPERTY.equals(metaProperty.getName());
        } else {
            return false;
        }
    }

    protected class DefaultProcessActorComparator extends AbstractComparator<T> {
        public DefaultProcessActorComparator(boolean asc) {
            super(asc);
        }

        @Override
        public int compare(T o1, T o2) {
            // For example, an actor with a user compares by that user's name, and an actor with
            // strategy "x" and no user compares by the caption mapped from "x".
            Object obj1 = o1.getUser() == null ?
                    defaultActorStrategiesCaptionsMap.get(o1.getStrategyId()) : metadata.getTools().getInstanceName(o1.getUser());
            Object obj2 = o2.getUser() == null ?
                    defaultActorStrategiesCaptionsMap.get(o2.getStrategyId()) : metadata.getTools().getInstanceName(o2.getUser());

            return __compare(obj1, obj2);
        }
    }
}
