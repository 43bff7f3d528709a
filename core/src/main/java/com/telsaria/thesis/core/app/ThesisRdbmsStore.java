/*
 * Data store with three additions to the standard relational store. Limited loads of the card
 * entity and its descendants go through the two-step id load described below. Commits that remove
 * nothing and contain a new instance run with soft deletion off. A thread-local flag lets a caller
 * turn the next single-result query into a list query capped at one row. The flag is reset after
 * each query and each single load on that thread.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.app.RdbmsStore;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.QueryParser;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.global.ThreadLocalStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Implementation of Rdbms store that optimizes query execution for some entities (wf$Card and its descendants).<br>
 * For limited entity selects that don't already filter by "alias.id in", it executes 2 queries instead of one:<br>
 * 1st query is to load ids<br>
 * 2nd is to load entities by id, keeping the order of the ids<br>
 */
public class ThesisRdbmsStore extends RdbmsStore {

    /**
     * Holds metadata names and is filled once in the constructor. getClassNN fails there if
     * "wf$Card" is not in the metadata.
     */
    protected final Set<String> optimizeOrderByMetaClasses = new HashSet<>();

    public ThesisRdbmsStore(String storeName) {
        super(storeName);
        String metaClassDescriptor = "wf$Card";
        optimizeOrderByMetaClasses.add(metaClassDescriptor);
        Metadata metadata = AppBeans.get(Metadata.NAME);
        MetaClass metaClass = metadata.getClassNN(metaClassDescriptor);
        for (MetaClass descendant : metaClass.getDescendants()) {
            optimizeOrderByMetaClasses.add(descendant.getName());
        }
    }

    @Override
    protected <E extends Entity> List<E> getResultList(LoadContext<E> context, Query query, boolean ensureDistinct) {
        // Loads of other entities, loads without a query and unlimited loads (max results 0) take
        // the standard single-query path.
        if (!optimizeOrderByMetaClasses.contains(context.getMetaClass())
                || context.getQuery() == null
                || context.getQuery().getMaxResults() == 0) {
            return super.getResultList(context, query, ensureDistinct);
        }

        String queryString = context.getQuery().getQueryString();
        QueryParser parser = QueryTransformerFactory.createParser(queryString);
        String entityAlias = parser.getEntityAlias();

        boolean isSelect = parser.isEntitySelect(context.getMetaClass());
        boolean inClausePresent = isInIdsClausePresent(queryString, entityAlias);

        // Scalar or non-entity selects, and queries already filtered by an id list, also use the
        // standard path.
        if (!isSelect
                || inClausePresent) {
            return super.getResultList(context, query, ensureDistinct);
        }

        List idsResult = loadIds(context, ensureDistinct);
        if (idsResult.isEmpty()) {
            // No ids means no second query. The empty list is returned as is.
            return idsResult;
        }
        return getResultListByIds(context, idsResult);
    }

    protected boolean isInIdsClausePresent(String queryString, String entityAlias) {
        // For alias "c", "where c.id in :ids" matches in any letter case, while "where c.id = :id"
        // and "where dc.id in :ids" do not, since a non-word character must precede the alias.
        String regex = String.format("(?<=(\\W))+%s\\.id\\s+in\\s+", entityAlias);
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
                .matcher(queryString)
                .find();
    }

    protected <E extends Entity> List loadIds(LoadContext<E> context, boolean ensureDistinct) {
        // The same query and paging run with a minimal view and partial loading, so only light
        // attributes are read, and only the ids are kept.
        Query idsQuery = createQuery(persistence.getEntityManager(), context, false, false);
        idsQuery.setView(viewRepository.getView(metadata.getClassNN(context.getMetaClass()), View.MINIMAL)
                .setLoadPartialEntities(true)
        );
        List<E> entities = super.getResultList(context, idsQuery, ensureDistinct);
        return entities.stream()
                .map(Entity::getId)
                .collect(Collectors.toList());
    }

    @Override
    protected <E extends Entity> List<E> getResultListIteratively(LoadContext<E> context, Query query, Collection<E> filteredCollection, int initialSize, boolean needToFilterByInMemoryReadConstraints) {
        // Without a real limit (0 or Integer.MAX_VALUE), no further pages are fetched. The already
        // filtered collection is returned as a new list.
        int requestedMax = context.getQuery().getMaxResults();
        if (requestedMax == 0
                || requestedMax == Integer.MAX_VALUE) {
            return new ArrayList<>(filteredCollection);
        }
        return super.getResultListIteratively(context, query, filteredCollection, initialSize, needToFilterByInMemoryReadConstraints);
    }

    protected List getResultListByIds(LoadContext context, List ids) {
        EntityManager em = persistence.getEntityManager();

        boolean softDeletion = em.isSoftDeletion();
        try {
            // Soft deletion is off while loading by id and restored in finally, so every id found
            // by the first step can be loaded again.
            em.setSoftDeletion(false);

            // The helper splits the id list into batches bound to the "ids" parameter. The lambda
            // builds each query with the caller's view.
            List loaded = ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(em, supplier -> {
                String onlySelect = "select d from " + metadata.getClassNN(context.getMetaClass()) + " d where d.id in :ids";
                return supplier.createQuery(onlySelect)
                        .setView(context.getView());
            }, "ids", ids);

            return sortByIdsOrder(ids, loaded);
        } finally {
            em.setSoftDeletion(softDeletion);
        }
    }

    protected List sortByIdsOrder(List ids, List loaded) {
        // Ids [b, a, c] with loaded entities [a, b] give [b, a]. Ids with no loaded entity are
        // dropped, and a repeated id repeats its entity.
        Map<Object, Object> loadedByIdMap = new HashMap<>(loaded.size());
        for (Object o : loaded) {
            loadedByIdMap.put(((Entity)o).getId(), o);
        }
        List<Object> sorted = new ArrayList<>(loaded.size());
        for (Object id : ids) {
            Object loadedItem = loadedByIdMap.get(id);
            if (loadedItem != null) {
                sorted.add(loadedItem);
            }
        }
        return sorted;
    }

    /**
     * Turns soft deletion off for the commit if nothing is to be removed and at least one
     * of the committed instances is new.
     */
    @Override
    public Set<Entity> commit(CommitContext context) {
        if (context.getRemoveInstances().isEmpty()) {
            for (Entity entity : context.getCommitInstances()) {
                if (entityStates.isNew(entity)) {
                    context.setSoftDeletion(false);
                    break;
                }
            }
        }
        return super.commit(context);
    }

    /**
     * A caller sets this to true just before a load. Both load and executeQuery reset it in
     * finally, so it affects at most one query on the current thread.
     */
    public static final ThreadLocalStorage<Boolean> DISABLE_SINGLE_SELECT_STORAGE = ThreadLocalStorage.withInitial(() -> false);

    /**
     * Executes single load, then resets DISABLE_SINGLE_SELECT_STORAGE to its default value false.
     */
    @Nullable
    @Override
    public <E extends Entity> E load(LoadContext<E> context) {
        try {
            return super.load(context);
        } finally {
            DISABLE_SINGLE_SELECT_STORAGE.set(false);
        }
    }

    @Override
    protected <E extends Entity> List<E> executeQuery(Query query, boolean singleResult) {
        try {
            if (DISABLE_SINGLE_SELECT_STORAGE.get()) {
                singleResult = false;
                // The single-result query runs as a list query capped at one row.
                query.setMaxResults(1);
            }
            return super.executeQuery(query, singleResult);
        } finally {
            DISABLE_SINGLE_SELECT_STORAGE.set(false);
        }
    }
}
