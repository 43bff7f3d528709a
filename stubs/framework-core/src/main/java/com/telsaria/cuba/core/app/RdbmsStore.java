/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceSecurity;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.EntityStates;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.persistence.NoResultException;
import java.util.*;

/**
 * The data store of the relational database by JPQL: a load runs the context's query (or a select by id),
 * with its view, limits and, where the context asks for it, the row-level constraints of the user; a commit
 * stores new instances and merges the others. Subclasses refine the steps ({@link #createQuery},
 * {@link #getResultList}, {@link #executeQuery}). A prototype bean made per store name by {@link StoreFactory}.
 */
@Component(RdbmsStore.NAME)
@Scope("prototype")
public class RdbmsStore implements DataStore {

    public static final String NAME = "cuba_RdbmsStore";

    protected final String storeName;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected ViewRepository viewRepository;

    @Inject
    protected EntityStates entityStates;

    @Inject
    protected PersistenceSecurity security;

    public RdbmsStore(String storeName) {
        this.storeName = storeName;
    }

    public String getName() {
        return storeName;
    }

    @Nullable
    @Override
    public <E extends Entity> E load(LoadContext<E> context) {
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(context.isSoftDeletion());
            List<E> result = executeQuery(createQuery(em, context, true, false), true);
            tx.commit();
            return result.isEmpty() ? null : result.get(0);
        }
    }

    @Override
    public <E extends Entity> List<E> loadList(LoadContext<E> context) {
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(context.isSoftDeletion());
            List<E> result = getResultList(context, createQuery(em, context, false, false), false);
            tx.commit();
            return result;
        }
    }

    @Override
    public long getCount(LoadContext<? extends Entity> context) {
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(context.isSoftDeletion());
            Number count = (Number) createQuery(em, context, true, true).getSingleResult();
            tx.commit();
            return count == null ? 0 : count.longValue();
        }
    }

    @Override
    public Set<Entity> commit(CommitContext context) {
        Set<Entity> result = new LinkedHashSet<>();
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(context.isSoftDeletion());
            for (Entity entity : context.getCommitInstances()) {
                if (entityStates.isNew(entity)) {
                    em.persist(entity);
                    result.add(entity);
                } else {
                    result.add(em.merge(entity));
                }
            }
            for (Entity entity : context.getRemoveInstances())
                em.remove(em.merge(entity));
            tx.commit();
        }
        return result;
    }

    /**
     * The query of the load: the context's query, or a select of the entity (by its id where the context has
     * one); a count query counts what the query selects. Limits and the view apply to a list.
     */
    protected Query createQuery(EntityManager em, LoadContext context, boolean singleResult, boolean countQuery) {
        String entityName = context.getMetaClass();
        LoadContext.Query contextQuery = context.getQuery();
        String queryString;
        Map<String, Object> parameters = new HashMap<>();
        if (contextQuery == null || contextQuery.getQueryString() == null || contextQuery.getQueryString().trim().isEmpty()) {
            queryString = "select e from " + entityName + " e";
            if (context.getId() != null) {
                queryString += " where e.id = :entityId";
                parameters.put("entityId", context.getId());
            }
        } else {
            queryString = contextQuery.getQueryString();
            parameters.putAll(contextQuery.getParameters());
        }
        if (countQuery) {
            QueryTransformer transformer = QueryTransformerFactory.createTextTransformer(queryString);
            transformer.replaceWithCount();
            queryString = transformer.getResult();
        }
        Query query = em.createQuery(queryString);
        if (context.isAuthorizationRequired())
            security.applyConstraints(query);
        for (Map.Entry<String, Object> parameter : parameters.entrySet())
            query.setParameter(parameter.getKey(), parameter.getValue());
        if (!countQuery) {
            if (contextQuery != null && contextQuery.getFirstResult() > 0)
                query.setFirstResult(contextQuery.getFirstResult());
            if (contextQuery != null && contextQuery.getMaxResults() > 0)
                query.setMaxResults(contextQuery.getMaxResults());
            View view = context.getView() != null ? context.getView()
                    : context.getViewName() != null ? viewRepository.getView(metadata.getClassNN(entityName), context.getViewName())
                    : null;
            if (view != null)
                query.setView(view);
        }
        return query;
    }

    /** The entities the query selects (without repeats where ensureDistinct). */
    protected <E extends Entity> List<E> getResultList(LoadContext<E> context, Query query, boolean ensureDistinct) {
        List<E> list = executeQuery(query, false);
        if (ensureDistinct)
            list = new ArrayList<>(new LinkedHashSet<>(list));
        return list;
    }

    /**
     * The entities left after filtering in memory; this store filters nothing in memory, so the collection
     * is the result (a store that does reads further pages up to the requested number here).
     */
    protected <E extends Entity> List<E> getResultListIteratively(LoadContext<E> context, Query query,
                                                                Collection<E> filteredCollection, int initialSize,
                                                                boolean needToFilterByInMemoryReadConstraints) {
        return new ArrayList<>(filteredCollection);
    }

    /** Runs the query: a single result as a list of at most one, else the list. */
    @SuppressWarnings("unchecked")
    protected <E extends Entity> List<E> executeQuery(Query query, boolean singleResult) {
        if (singleResult) {
            try {
                Object result = query.getSingleResult();
                return result == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList((E) result));
            } catch (NoResultException e) {
                return new ArrayList<>();
            }
        }
        return new ArrayList<>((List<E>) query.getResultList());
    }
}
