/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.*;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.io.IOException;
import java.io.InputStream;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The views of the entities: _local (the entity's own non-reference properties), _minimal (the properties of
 * its @NamePattern), _base (both) and the views declared in the views files the property "cuba.viewsConfig"
 * lists (space-separated resource locations):
 * {@code <views><view entity="..." (or class="...") name="..." extends="..."><property name="..." view="..."/>
 * ...</view><include file="..."/></views>}; a view's property may also nest its own properties.
 */
public abstract class AbstractViewRepository implements ViewRepository {

    @Inject
    protected Metadata metadata;

    @Inject
    protected Resources resources;

    protected final Map<MetaClass, Map<String, View>> storage = new ConcurrentHashMap<>();

    protected volatile boolean initialized;

    /** Set while the views files are read: a view extending another one asks for it meanwhile. */
    protected boolean initializing;

    protected void checkInitialized() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized && !initializing) {
                    initializing = true;
                    try {
                        init();
                        initialized = true;
                    } finally {
                        initializing = false;
                    }
                }
            }
        }
    }

    /** Reads the views files. */
    protected void init() {
        String config = AppContext.getProperty("cuba.viewsConfig");
        if (StringUtils.isNotBlank(config)) {
            for (String location : StringUtils.split(config)) {
                deployViews(location, new HashSet<>());
            }
        }
    }

    public void deployViews(String location, Set<String> readFiles) {
        if (!readFiles.add(location)) {
            return;
        }
        try (InputStream stream = resources.getResourceAsStream(location)) {
            if (stream == null) {
                throw new IllegalStateException("Views file not found: " + location);
            }
            Document document = new SAXReader().read(stream);
            deployViews(document.getRootElement(), readFiles);
        } catch (IOException | DocumentException e) {
            throw new RuntimeException("Unable to read views file " + location, e);
        }
    }

    protected void deployViews(Element root, Set<String> readFiles) {
        for (Element include : root.elements("include")) {
            deployViews(include.attributeValue("file"), readFiles);
        }
        for (Element viewElem : root.elements("view")) {
            MetaClass metaClass = getMetaClass(viewElem);
            String name = viewElem.attributeValue("name");
            View view = new View(metaClass.getJavaClass(), name,
                    !"false".equals(viewElem.attributeValue("systemProperties")));
            String ancestor = viewElem.attributeValue("extends");
            if (ancestor != null) {
                copyProperties(getView(metaClass, ancestor), view);
            }
            loadProperties(viewElem, view, metaClass);
            // A later view of the same entity and name replaces an earlier one in this stub, while
            // CUBA keeps the view deployed first unless the later one sets overwrite="true", an
            // attribute this stub never reads.
            storeView(metaClass, view);
        }
    }

    protected MetaClass getMetaClass(Element viewElem) {
        String entity = viewElem.attributeValue("entity");
        if (entity != null) {
            return metadata.getClassNN(entity);
        }
        String className = viewElem.attributeValue("class");
        try {
            return metadata.getClassNN(Class.forName(className, true, Thread.currentThread().getContextClassLoader()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("View of an unknown class " + className, e);
        }
    }

    protected void loadProperties(Element parent, View view, MetaClass metaClass) {
        for (Element propElem : parent.elements("property")) {
            String propName = propElem.attributeValue("name");
            MetaProperty metaProperty = metaClass.getPropertyNN(propName);
            View refView = null;
            String refViewName = propElem.attributeValue("view");
            MetaClass refMetaClass = metaProperty.getRange() != null && metaProperty.getRange().isClass()
                    ? metaProperty.getRange().asClass() : null;
            if (refMetaClass != null) {
                if (refViewName != null) {
                    refView = new View(refMetaClass.getJavaClass(), refViewName);
                    copyProperties(getView(refMetaClass, refViewName), refView);
                } else if (!propElem.elements("property").isEmpty()) {
                    refView = new View(refMetaClass.getJavaClass(), "");
                }
                if (refView != null) {
                    loadProperties(propElem, refView, refMetaClass);
                }
            }
            // This stub ignores a property's fetch attribute, so every property is added without a
            // fetch mode of its own, while CUBA reads that attribute into the property's fetch
            // mode.
            view.addProperty(propName, refView);
        }
    }

    protected void copyProperties(View from, View to) {
        for (View.ViewProperty property : from.getProperties()) {
            to.addProperty(property.getName(), property.getView());
        }
    }

    @Override
    public View getView(Class<?> entityClass, String name) {
        return getView(metadata.getClassNN(entityClass), name);
    }

    @Override
    public View getView(MetaClass metaClass, String name) {
        View view = findView(metaClass, name);
        if (view == null) {
            throw new IllegalStateException("View not found: " + metaClass.getName() + "/" + name);
        }
        return view;
    }

    @Nullable
    @Override
    public View findView(MetaClass metaClass, String name) {
        if (metaClass == null || name == null) {
            return null;
        }
        checkInitialized();
        return retrieveView(metaClass, name, new HashSet<>());
    }

    @Override
    public Collection<String> getViewNames(MetaClass metaClass) {
        checkInitialized();
        Map<String, View> views = storage.get(metaClass);
        return views == null ? Collections.emptyList() : new ArrayList<>(views.keySet());
    }

    /** The view of that name: stored for the class or one of its ancestors, or a built-in one. */
    protected View retrieveView(MetaClass metaClass, String name, Set<String> visited) {
        Map<String, View> views = storage.get(metaClass);
        if (views != null && views.containsKey(name)) {
            return views.get(name);
        }
        if (!visited.add(metaClass.getName() + "/" + name)) {
            return null;
        }
        View view = null;
        switch (name) {
            case View.LOCAL:
                view = createLocalView(metaClass);
                break;
            case View.MINIMAL:
                view = createMinimalView(metaClass);
                break;
            case View.BASE:
                view = createLocalView(metaClass);
                copyProperties(createMinimalView(metaClass), view);
                view = copyWithName(view, View.BASE);
                break;
            default:
                MetaClass ancestor = metaClass.getAncestor();
                if (ancestor != null) {
                    View ancestorView = retrieveView(ancestor, name, visited);
                    if (ancestorView != null) {
                        view = new View(metaClass.getJavaClass(), name, ancestorView.isIncludeSystemProperties());
                        copyProperties(ancestorView, view);
                    }
                }
        }
        if (view != null) {
            storeView(metaClass, view);
        }
        return view;
    }

    protected View copyWithName(View src, String name) {
        View view = new View(src.getEntityClass(), name, src.isIncludeSystemProperties());
        copyProperties(src, view);
        return view;
    }

    protected View createLocalView(MetaClass metaClass) {
        View view = new View(metaClass.getJavaClass(), View.LOCAL, true);
        for (MetaProperty property : metaClass.getProperties()) {
            if (property.getType() == MetaProperty.Type.DATATYPE || property.getType() == MetaProperty.Type.ENUM) {
                view.addProperty(property.getName());
            }
        }
        return view;
    }

    protected View createMinimalView(MetaClass metaClass) {
        View view = new View(metaClass.getJavaClass(), View.MINIMAL, true);
        NamePattern pattern = metaClass.getJavaClass().getAnnotation(NamePattern.class);
        if (pattern != null) {
            int pos = pattern.value().indexOf('|');
            if (pos >= 0) {
                for (String property : StringUtils.split(pattern.value().substring(pos + 1), ", ")) {
                    if (metaClass.getProperty(property) != null) {
                        // This stub adds a reference property of the name pattern with no view,
                        // while CUBA gives it the referenced class's _minimal view.
                        view.addProperty(property);
                    }
                }
            }
        }
        return view;
    }

    @Override
    public void storeView(MetaClass metaClass, View view) {
        storage.computeIfAbsent(metaClass, k -> new ConcurrentHashMap<>()).put(view.getName(), view);
    }
}
