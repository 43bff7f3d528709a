/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesManagerAPI;
import com.telsaria.cuba.core.app.events.AttributeChanges;
import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads and stores entities through {@link Persistence}, each call in its own transaction. A load runs the
 * context's query (or finds by id, or takes all instances) and fetches the attributes of the context's view
 * before the transaction ends, so they can be read afterwards (an authorized load narrowed by the constraints of
 * the user's access group, and empty where the user's roles deny the entity's read); a commit stores new instances, merges the
 * others (before the new ones' insert listeners run), removes the ones to remove and returns the stored instances with their views fetched.
 */
@Component(DataManager.NAME)
public class DataManagerBean implements DataManager {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected com.telsaria.cuba.core.global.UserSessionSource userSessionSource;

    @Nullable
    @Override
    public <E extends Entity> E load(LoadContext<E> context) {
        List<E> list = loadList(context);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public <E extends Entity> List<E> loadList(LoadContext<E> context) {
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(context.isSoftDeletion());
            List<E> result = query(em, context);
            View view = view(context);
            Map<Object, Set<View>> fetched = new IdentityHashMap<>();
            for (E entity : result)
                fetch(entity, view, fetched);
            if (context.isLoadDynamicAttributes())
                fetchDynamicAttributes(result);
            tx.commit();
            if (context.isSoftDeletion())
                dropDeleted(result, view, new IdentityHashMap<>());
            return result;
        }
    }

    @Override
    public long getCount(LoadContext<? extends Entity> context) {
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(context.isSoftDeletion());
            long count = query(em, context).size();
            tx.commit();
            return count;
        }
    }

    @Override
    public List<com.telsaria.cuba.core.entity.KeyValueEntity> loadValues(com.telsaria.cuba.core.global.ValueLoadContext context) {
        LoadContext.Query query = context.getQuery();
        try (Transaction tx = persistence.createTransaction()) {
            com.telsaria.cuba.core.Query valuesQuery = persistence.getEntityManager().createQuery(query.getQueryString());
            valuesQuery.setParameters(query.getParameters());
            if (query.getFirstResult() > 0)
                valuesQuery.setFirstResult(query.getFirstResult());
            if (query.getMaxResults() > 0)
                valuesQuery.setMaxResults(query.getMaxResults());
            List<com.telsaria.cuba.core.entity.KeyValueEntity> result = new ArrayList<>();
            for (Object row : valuesQuery.getResultList()) {
                Object[] values = row instanceof Object[] ? (Object[]) row : new Object[]{row};
                com.telsaria.cuba.core.entity.KeyValueEntity entity = new com.telsaria.cuba.core.entity.KeyValueEntity();
                for (int i = 0; i < values.length && i < context.getProperties().size(); i++)
                    entity.setValue(context.getProperties().get(i), values[i]);
                result.add(entity);
            }
            tx.commit();
            return result;
        }
    }

    @Override
    public <E extends Entity> E reload(E entity, String viewName) {
        return reload(entity, metadata.getViewRepository().getView(entity.getClass(), viewName));
    }

    @Override
    public <E extends Entity> E reload(E entity, View view) {
        @SuppressWarnings("unchecked")
        LoadContext<E> context = new LoadContext<>((Class<E>) entity.getClass());
        context.setId(entity.getId());
        context.setView(view);
        return load(context);
    }

    @Override
    public Set<Entity> commit(CommitContext context) {
        Set<Entity> result = new LinkedHashSet<>();
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(context.isSoftDeletion());
            // the new instances are all known to the unit of work before their insert listeners run (a listener's
            // query flushes it, and a new instance may refer to another one)
            Set<Entity> created = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Entity entity : context.getCommitInstances()) {
                if (entity.getId() == null || em.getDelegate().find(entity.getClass(), entity.getId()) == null) {
                    em.getDelegate().persist(entity);
                    created.add(entity);
                }
            }
            // the others are merged before the insert listeners run, so what those set on them (a task's executor
            // following its new Executor role) is not overwritten by the merge
            Map<Entity, Entity> merged = new IdentityHashMap<>();
            for (Entity entity : context.getCommitInstances()) {
                if (!created.contains(entity))
                    merged.put(entity, em.merge(entity));
            }
            // the attributes the merges changed, for the entity log (taken now: a flush, as a listener's query makes,
            // clears the entities' change tracking); a relationship's mappedBy side is the other entity's to store
            Map<Entity, AttributeChanges> changes = new IdentityHashMap<>();
            for (Entity entity : merged.values()) {
                Map<String, Object> oldValues = new HashMap<>();
                for (String name : persistence.getTools().getDirtyFields(entity)) {
                    if (!isMappedBy(entity, name))
                        oldValues.put(name, persistence.getTools().getOldValue(entity, name));
                }
                changes.put(entity, new AttributeChanges(oldValues));
            }
            for (Entity entity : context.getCommitInstances()) {
                if (created.contains(entity)) {
                    em.persist(entity);
                    result.add(entity);
                } else {
                    result.add(merged.get(entity));
                }
            }
            for (Entity entity : context.getRemoveInstances()) {
                em.remove(entity);
            }
            storeDynamicAttributes(context.getCommitInstances(), result);
            em.flush();
            // the entity log keeps the new and changed instances of the logged entities
            if (com.telsaria.cuba.core.global.AppBeans.containsBean(com.telsaria.cuba.security.app.EntityLogAPI.NAME)) {
                com.telsaria.cuba.security.app.EntityLog entityLog = com.telsaria.cuba.core.global.AppBeans.get(
                        com.telsaria.cuba.security.app.EntityLogAPI.NAME);
                for (Entity entity : result) {
                    if (created.contains(entity))
                        entityLog.registerCreate(entity, true);
                    else
                        entityLog.registerModify(entity, true, changes.get(entity));
                }
            }
            Map<Object, Set<View>> fetched = new IdentityHashMap<>();
            for (Entity entity : result)
                fetch(entity, context.getViews().get(entity), fetched);
            tx.commit();
        }
        return result;
    }

    /** Whether the attribute is the mappedBy side of a relationship (the other entity stores it). */
    protected boolean isMappedBy(Entity entity, String name) {
        MetaProperty property = metadata.getClassNN(entity.getClass()).getProperty(name);
        AnnotatedElement e = property == null ? null : property.getAnnotatedElement();
        return e != null && (e.isAnnotationPresent(OneToOne.class) && !e.getAnnotation(OneToOne.class).mappedBy().isEmpty()
                || e.isAnnotationPresent(OneToMany.class) && !e.getAnnotation(OneToMany.class).mappedBy().isEmpty()
                || e.isAnnotationPresent(ManyToMany.class) && !e.getAnnotation(ManyToMany.class).mappedBy().isEmpty());
    }

    /** The values of the dynamic attributes of the loaded entities that have any (the cards with a category). */
    protected void fetchDynamicAttributes(List<? extends Entity> entities) {
        List<BaseGenericIdEntity> instances = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof BaseGenericIdEntity)
                instances.add((BaseGenericIdEntity) entity);
        }
        dynamicAttributesManager().fetchDynamicAttributes(instances, Collections.emptySet());
    }

    protected DynamicAttributesManagerAPI dynamicAttributesManager() {
        return com.telsaria.cuba.core.global.AppBeans.get(DynamicAttributesManagerAPI.NAME);
    }

    /** Stores the dynamic attributes the committed instances carry; the stored instances carry them on. */
    protected void storeDynamicAttributes(Collection<Entity> committed, Set<Entity> stored) {
        Map<Object, BaseGenericIdEntity> storedById = new java.util.HashMap<>();
        for (Entity entity : stored) {
            if (entity instanceof BaseGenericIdEntity)
                storedById.put(entity.getId(), (BaseGenericIdEntity) entity);
        }
        for (Entity entity : committed) {
            if (!(entity instanceof BaseGenericIdEntity)
                    || ((BaseGenericIdEntity) entity).getDynamicAttributes() == null)
                continue;
            BaseGenericIdEntity instance = (BaseGenericIdEntity) entity;
            dynamicAttributesManager().storeDynamicAttributes(instance);
            BaseGenericIdEntity storedInstance = storedById.get(instance.getId());
            if (storedInstance != null)
                storedInstance.setDynamicAttributes(instance.getDynamicAttributes());
        }
    }

    @Override
    public <E extends Entity> E commit(E entity) {
        return commit(entity, (View) null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Entity> E commit(E entity, @Nullable View view) {
        CommitContext context = new CommitContext();
        context.addInstanceToCommit(entity, view);
        Set<Entity> stored = commit(context);
        return stored.isEmpty() ? null : (E) stored.iterator().next();
    }

    @Override
    public void remove(Entity entity) {
        CommitContext context = new CommitContext();
        context.addInstanceToRemove(entity);
        commit(context);
    }

    @SuppressWarnings("unchecked")
    protected <E extends Entity> List<E> query(EntityManager em, LoadContext<E> context) {
        Class<E> entityClass = entityClass(context);
        if (context.isAuthorizationRequired() && userSessionSource.checkCurrentUserSession() && !userSessionSource.getUserSession()
                .isEntityOpPermitted(metadata.getClassNN(entityClass), com.telsaria.cuba.security.entity.EntityOp.READ))
            // a client's load of an entity whose read the user's roles deny brings none of its instances
            return new ArrayList<>();
        LoadContext.Query query = context.getQuery();
        if (query == null || StringUtils.isBlank(query.getQueryString())) {
            if (context.getId() != null) {
                E entity = em.find(entityClass, context.getId());
                return entity != null ? new ArrayList<>(Collections.singletonList(entity)) : new ArrayList<>();
            }
            MetaClass metaClass = metadata.getClassNN(entityClass);
            query = new LoadContext.Query("select e from " + metaClass.getName() + " e");
        }
        TypedQuery<E> typedQuery = em.createQuery(query.getQueryString(), entityClass);
        if (context.isAuthorizationRequired()) {
            // a client's load: the constraints of the user's access group narrow the query
            com.telsaria.cuba.core.global.AppBeans.<com.telsaria.cuba.core.PersistenceSecurity>get(
                    com.telsaria.cuba.core.PersistenceSecurity.NAME).applyConstraints(typedQuery);
        }
        typedQuery.setParameters(query.getParameters());
        if (query.getFirstResult() > 0)
            typedQuery.setFirstResult(query.getFirstResult());
        if (query.getMaxResults() > 0)
            typedQuery.setMaxResults(query.getMaxResults());
        View view = view(context);
        if (view != null)
            typedQuery.setView(view);
        return new ArrayList<>(typedQuery.getResultList());
    }

    @SuppressWarnings("unchecked")
    protected <E extends Entity> Class<E> entityClass(LoadContext<E> context) {
        if (context.getEntityClass() != null)
            return context.getEntityClass();
        return (Class<E>) (Class<?>) com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Metadata.class)
                .getClassNN(context.getMetaClass()).getJavaClass();
    }

    @Nullable
    protected View view(LoadContext<?> context) {
        if (context.getView() != null)
            return context.getView();
        if (context.getViewName() != null)
            return metadata.getViewRepository().getView(entityClass(context), context.getViewName());
        return null;
    }

    /**
     * Takes the soft-deleted instances out of the view's collections (and its sub-views'), as a query leaves them
     * out; done on the detached instances, so nothing of it is stored.
     */
    protected void dropDeleted(@Nullable Object value, @Nullable View view, Map<Object, Boolean> visited) {
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value)
                dropDeleted(item, view, visited);
            return;
        }
        if (!(value instanceof Entity) || view == null || visited.put(value, Boolean.TRUE) != null)
            return;
        MetaClass metaClass = metadata.getClassNN(value.getClass());
        for (View.ViewProperty property : view.getProperties()) {
            com.telsaria.chile.core.model.MetaProperty metaProperty = metaClass.getProperty(property.getName());
            if (metaProperty == null || !metaProperty.getRange().isClass())
                continue;
            Object propertyValue = ((Entity) value).getValue(property.getName());
            if (propertyValue instanceof Collection)
                ((Collection<?>) propertyValue).removeIf(item -> item instanceof com.telsaria.cuba.core.entity.SoftDelete
                        && Boolean.TRUE.equals(((com.telsaria.cuba.core.entity.SoftDelete) item).isDeleted()));
            dropDeleted(propertyValue, property.getView(), visited);
        }
    }

    /**
     * Reads every reference of the view (and of its sub-views), so that lazy ones are loaded now; an instance met again
     * under another view (a card's process, met first as its kind's process) is read for that view too.
     */
    protected void fetch(@Nullable Object value, @Nullable View view, Map<Object, Set<View>> fetched) {
        if (value == null || view == null)
            return;
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value)
                fetch(item, view, fetched);
            return;
        }
        if (!(value instanceof Entity) || !fetched.computeIfAbsent(value, k -> new HashSet<>()).add(view))
            return;
        Entity entity = (Entity) value;
        MetaClass metaClass = metadata.getClassNN(entity.getClass());
        for (View.ViewProperty property : view.getProperties()) {
            // attributes of simple types are loaded with the instance; references and collections may be lazy
            com.telsaria.chile.core.model.MetaProperty metaProperty = metaClass.getProperty(property.getName());
            if (metaProperty == null || !metaProperty.getRange().isClass())
                continue;
            Object propertyValue = entity.getValue(property.getName());
            if (propertyValue instanceof Collection)
                ((Collection<?>) propertyValue).size();
            fetch(propertyValue, property.getView(), fetched);
        }
    }
}
