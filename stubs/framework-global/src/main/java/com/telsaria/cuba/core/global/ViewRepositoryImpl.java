/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Views stored by entity and name. The data manager loads whole entities through JPA, so a view asked
 * for by a name nobody stored is the entity's view of that name with no extra properties.
 */
@Component(ViewRepository.NAME)
public class ViewRepositoryImpl implements ViewRepository {

    protected final Map<Class<?>, Map<String, View>> views = new ConcurrentHashMap<>();

    @Override
    public View getView(MetaClass metaClass, String name) {
        return getView(metaClass.getJavaClass(), name);
    }

    @Override
    public View getView(Class<?> entityClass, String name) {
        return views.computeIfAbsent(entityClass, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(name, n -> new View(entityClass, n, true));
    }

    @Override
    public View findView(MetaClass metaClass, String name) {
        Map<String, View> byName = views.get(metaClass.getJavaClass());
        return byName == null ? null : byName.get(name);
    }

    @Override
    public Collection<String> getViewNames(MetaClass metaClass) {
        Map<String, View> byName = views.get(metaClass.getJavaClass());
        List<String> names = new ArrayList<>();
        names.add(View.LOCAL);
        names.add(View.MINIMAL);
        if (byName != null) {
            for (String n : byName.keySet()) {
                if (!names.contains(n)) {
                    names.add(n);
                }
            }
        }
        return names;
    }

    @Override
    public void storeView(MetaClass metaClass, View view) {
        views.computeIfAbsent(metaClass.getJavaClass(), k -> new ConcurrentHashMap<>()).put(view.getName(), view);
    }
}
