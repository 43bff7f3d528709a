/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.listener.AfterDeleteEntityListener;
import com.telsaria.cuba.core.listener.AfterInsertEntityListener;
import com.telsaria.cuba.core.listener.AfterUpdateEntityListener;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The entity listeners: the beans an entity class (or a superclass) names in {@link Listeners}, and those
 * added at run time. The entity manager fires them: before-insert on persist, before-delete on remove,
 * before-update on flush and commit for the changed entities, the after-listeners once the changes are written
 * (on the transaction's connection). No listener kind for detaching is declared, so none fires.
 */
@org.springframework.stereotype.Component(EntityListenerManager.NAME)
public class EntityListenerManager {

    public static final String NAME = "cuba_EntityListenerManager";

    /**
     * The framework's listener kinds also include before-attach and before-detach, and its manager
     * can be switched off as a whole; this stub has neither, so those events never fire and every
     * call here runs the listeners.
     */
    public enum ListenerType {
        BEFORE_INSERT, BEFORE_UPDATE, BEFORE_DELETE, AFTER_INSERT, AFTER_UPDATE, AFTER_DELETE
    }

    private final Map<Class<?>, Set<String>> dynamicListeners = new ConcurrentHashMap<>();

    public void addListener(Class<?> entityClass, String listenerBeanName) {
        dynamicListeners.computeIfAbsent(entityClass, k -> new CopyOnWriteArraySet<>()).add(listenerBeanName);
    }

    public void removeListener(Class<?> entityClass, String listenerBeanName) {
        Set<String> set = dynamicListeners.get(entityClass);
        if (set != null)
            set.remove(listenerBeanName);
    }

    protected List<Object> getListeners(Class<?> entityClass) {
        List<String> names = new ArrayList<>();
        for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
            Listeners annotation = c.getAnnotation(Listeners.class);
            if (annotation != null)
                names.addAll(Arrays.asList(annotation.value()));
            Set<String> dynamic = dynamicListeners.get(c);
            if (dynamic != null)
                names.addAll(dynamic);
        }
        List<Object> result = new ArrayList<>();
        // A listener name with no bean behind it is silently skipped here.
        for (String name : names) {
            if (AppBeans.containsBean(name))
                result.add(AppBeans.get(name));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public void fireListener(Object entity, ListenerType type, EntityManager entityManager) {
        for (Object listener : getListeners(entity.getClass())) {
            switch (type) {
                case BEFORE_INSERT:
                    if (listener instanceof BeforeInsertEntityListener)
                        ((BeforeInsertEntityListener) listener).onBeforeInsert(entity, entityManager);
                    break;
                case BEFORE_UPDATE:
                    if (listener instanceof BeforeUpdateEntityListener)
                        ((BeforeUpdateEntityListener) listener).onBeforeUpdate(entity, entityManager);
                    break;
                case BEFORE_DELETE:
                    if (listener instanceof BeforeDeleteEntityListener)
                        ((BeforeDeleteEntityListener) listener).onBeforeDelete(entity, entityManager);
                    break;
                case AFTER_INSERT:
                    if (listener instanceof AfterInsertEntityListener)
                        ((AfterInsertEntityListener) listener).onAfterInsert(entity, entityManager.getConnection());
                    break;
                case AFTER_UPDATE:
                    if (listener instanceof AfterUpdateEntityListener)
                        ((AfterUpdateEntityListener) listener).onAfterUpdate(entity, entityManager.getConnection());
                    break;
                case AFTER_DELETE:
                    if (listener instanceof AfterDeleteEntityListener)
                        ((AfterDeleteEntityListener) listener).onAfterDelete(entity, entityManager.getConnection());
                    break;
            }
        }
    }
}
