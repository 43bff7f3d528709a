/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewProperty;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Loads the attributes of a view of a managed entity (within its transaction) by reading them, so they
 * can be used after the transaction ends.
 */
@Component("cuba_EntityFetcher")
public class EntityFetcher {

    @Inject
    protected Metadata metadata;

    public void fetch(Entity entity, String viewName) {
        View view = metadata.getViewRepository().getView(entity.getClass(), viewName);
        fetch(entity, view, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    protected void fetch(Object value, View view, Set<Object> visited) {
        if (value == null || view == null || !visited.add(value))
            return;
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value)
                fetch(item, view, visited);
            return;
        }
        if (!(value instanceof Instance))
            return;
        for (ViewProperty property : view.getProperties()) {
            Object attribute = ((Instance) value).getValue(property.getName());
            if (attribute instanceof Collection)
                ((Collection<?>) attribute).size();
            fetch(attribute, property.getView(), visited);
        }
    }
}
