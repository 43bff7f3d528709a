/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;

import javax.annotation.Nullable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Views kept by meta-class and name. The standard views ({@code _local}, {@code _minimal}, {@code _base})
 * are built from the meta-class on first use; other views are those stored (deployed) before.
 */
public class ViewRepositoryImpl implements ViewRepository {

    protected final Metadata metadata;
    private final Map<String, Map<String, View>> storage = new ConcurrentHashMap<>();
    private volatile boolean initialized;

    public ViewRepositoryImpl(Metadata metadata) {
        this.metadata = metadata;
    }

    protected void init() {
    }

    private void checkInitialized() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    initialized = true;
                    init();
                }
            }
        }
    }

    @Override
    public View getView(Class<?> entityClass, String name) {
        return getView(metadata.getClassNN(entityClass), name);
    }

    @Override
    public View getView(MetaClass metaClass, String name) {
        View view = findView(metaClass, name);
        if (view == null)
            throw new IllegalArgumentException("View " + name + " not found for " + metaClass.getName());
        return view;
    }

    @Nullable
    @Override
    public View findView(MetaClass metaClass, String name) {
        checkInitialized();
        return retrieveView(metaClass, name, new java.util.HashSet<>());
    }

    @Nullable
    protected View retrieveView(MetaClass metaClass, String name, Set<String> visited) {
        Map<String, View> views = storage.get(metaClass.getName());
        View view = views != null ? views.get(name) : null;
        if (view == null && (View.LOCAL.equals(name) || View.MINIMAL.equals(name) || View.BASE.equals(name))) {
            view = new View(metaClass.getJavaClass(), name);
            for (MetaProperty property : metaClass.getProperties()) {
                if (property.getRange().isDatatype() || property.getRange().isEnum())
                    view.addProperty(property.getName());
            }
            storeView(metaClass, view);
        }
        return view;
    }

    public void storeView(MetaClass metaClass, View view) {
        storage.computeIfAbsent(metaClass.getName(), k -> new ConcurrentHashMap<>()).put(view.getName(), view);
    }
}
