/*
 * Loads pages of cards for folders by picking the first registered FolderCardsLoader that accepts
 * the folder and taking its base query and parameters. The query is narrowed with clauses parsed
 * from the folder's filter XML and, when there is a search term, with a join against full-text
 * search results. A count query and a paged query then run inside one transaction, and the cards
 * are turned into payloads after it returns. The loader list is found lazily among the application
 * beans on the first getLoader call and cached in a volatile field, which setLoaders can replace.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.appfolder;

import com.google.common.collect.Lists;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceSecurity;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.AbstractSearchFolder;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.thesis.core.app.mobile.rest.app.appfolder.filter.FilterConditionsParser;
import com.telsaria.thesis.core.app.mobile.rest.app.appfolder.loader.FolderCardsLoader;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardPayloadManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;
import com.telsaria.thesis.core.fts.ThesisFtsFilterHelper;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(MobileClientFolderCardsManager.NAME)
public class MobileClientFolderCardsManagerImpl implements MobileClientFolderCardsManager {

    @Inject
    protected FilterConditionsParser filterConditionsParser;
    
    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected ViewRepository viewRepository;

    @Inject
    protected PersistenceSecurity persistenceSecurity;

    @Inject
    protected CardPayloadManager cardPayloadManager;

    @Inject
    protected ThesisFtsFilterHelper thesisFtsFilterHelper;

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * Null until the first getLoader call or a setLoaders call; volatile so a list assigned by one
     * thread is seen by others, and if two threads build it at once the last assignment stays.
     */
    protected volatile List<FolderCardsLoader> loaders;

    protected Log log = LogFactory.getLog(MobileClientFolderCardsManagerImpl.class);

    @Override
    public FolderCardsLoader getLoader(AbstractSearchFolder folder) {
        // Read once into a local so the null check and the loop below use the same list even if
        // another thread reassigns the field.
        List<FolderCardsLoader> currentLoaders = loaders;
        if (currentLoaders == null) {
            currentLoaders = Lists.newArrayList();
            // If the bean lookup throws, the error is logged and an empty list is still cached, so
            // later calls return null without retrying.
            try {
                Map<String, FolderCardsLoader> folderCardsLoaderMap = AppBeans.getAll(FolderCardsLoader.class);
                if (MapUtils.isNotEmpty(folderCardsLoaderMap)) {
                    currentLoaders.addAll(folderCardsLoaderMap.values());
                }
            } catch (Exception e) {
                log.error("Unable to load folder cards loader.", e);
            }
            loaders = currentLoaders;
        }
        // The first loader whose isApplicable returns true wins, in the order of the bean map's
        // values; null means no loader applies.
        for (FolderCardsLoader loader : currentLoaders) {
            if (loader.isApplicable(folder)) {
                return loader;
            }
        }
        return null;
    }

    @Override
    public List<CardPayload> loadCardsForApplicationFolder(AppFolder folder, int firstResult, int maxResults) {
        // No search key is passed, so only the folder's filter applies; the total count is
        // computed but dropped here.
        return (List) loadCardsForFolder(folder, null, firstResult, maxResults).getFirst();
    }

    @Override
    public Pair<List<CardPayload>, Long> loadCardsForSearchFolder(SearchFolder folder, String searchTerm, int firstResult, int maxResults) {
        // A null or empty search term gives a null key, so the query then matches the
        // application-folder path except that the count is returned.
        return loadCardsForFolder(folder, getSearchQueryKey(folder, searchTerm), firstResult, maxResults);
    }

    protected Pair<List<CardPayload>, Long> loadCardsForFolder(AbstractSearchFolder folder, Integer searchQueryKey, int firstResult, int maxResults) {
        log.debug(String.format("Loading cards for folder %s %s", folder.getId(), folder.getName()));
        // Both queries share this transaction; the callable yields the entity list with its count,
        // or an empty list with count 0 when no loader applies or its query string is empty.
        Pair<List<Card>, Long> cardsWithTotalCountPair = (Pair) persistence.createTransaction().execute((Transaction.Callable) em -> {
            Pair<List<Card>, Long> emptyResult = new Pair(new ArrayList<>(), 0L);

            FolderCardsLoader loader = getLoader(folder);
            if (loader == null) {
                return emptyResult;
            }
            log.debug("Found applicable loader: " + loader);

            FolderCardsLoader.LoaderQueryData loaderQueryData = loader.getLoaderQueryData();
            String queryString = loaderQueryData.getQueryString();
            if (StringUtils.isEmpty(queryString)) {
                log.warn("Query string is empty for loader: " + loader);
                return emptyResult;
            }

            String filterXml = folder.getFilterXml();
            // Without filter XML no clauses exist unless a search key below needs a holder for its
            // condition.
            FilterConditionsParser.QueryClauses queryClauses =
                    filterXml != null ? filterConditionsParser.calculateQueryClauses(Dom4j.readDocument(filterXml).getRootElement())
                            : null;
            if (searchQueryKey != null) {
                if (queryClauses == null) {
                    // The empty separator matches the top-level holder that the parser itself
                    // builds.
                    queryClauses = new FilterConditionsParser.QueryClauses("");
                }
                // Restricts results to entities stored by the full-text search under this key for
                // the current session.
                addQueryResultCondition(queryClauses, searchQueryKey);
            }

            Map<String, Object> params = loaderQueryData.getParams();

            // The count is built from the same clauses and parameters but without paging, so it is
            // the total across all pages.
            Long totalCount = (Long) createQuery(queryString, params, queryClauses, true).getSingleResult();
            Query query = createQuery(queryString, params, queryClauses, false);
            // A maxResults of zero or less means no limit, while firstResult is always applied;
            // firstResult 20 with maxResults 10 returns rows 21 to 30.
            if (maxResults > 0) {
                query.setMaxResults(maxResults);
            }
            query.setFirstResult(firstResult);
            // Fetches only the base entity's "_minimal" view with partial entities allowed.
            query.setView(createMinimalView(loader.getBaseEntityName()));
            return new Pair(query.getResultList(), totalCount);
        });
        // The count passes through unchanged; only the entity list is converted.
        return new Pair(cardPayloadManager.convertToCardPayload((Collection) cardsWithTotalCountPair.getFirst(), true),
                cardsWithTotalCountPair.getSecond());
    }

    protected View createMinimalView(String entityName) {
        return viewRepository.getView(metadata.getClass(entityName), "_minimal").setLoadPartialEntities(true);
    }

    /**
     * The transformer appends the clause joins and where condition and can turn the select into a
     * count, then security constraints are applied and parameters bound in order:
     * transformer-added names, loader params, clause params, so a clause param with a loader
     * param's name overwrites it.
     */
    protected Query createQuery(String queryString, Map<String, Object> params, FilterConditionsParser.QueryClauses queryClauses, boolean isCountQuery) {
        QueryTransformer queryTransformer = QueryTransformerFactory.createTransformer(queryString);
        if (queryClauses != null) {
            queryTransformer.addJoinAndWhere(queryClauses.getJoinClause(), queryClauses.getWhereClause());
        }
        if (isCountQuery) {
            queryTransformer.replaceWithCount();
        }
        EntityManager entityManager = persistence.getEntityManager();
        Query query = entityManager.createQuery(queryTransformer.getResult());
        persistenceSecurity.applyConstraints(query);
        // Names the transformer reports as added are bound through persistenceSecurity rather than
        // from the maps below.
        for (String paramName : queryTransformer.getAddedParams()) {
            persistenceSecurity.setQueryParam(query, paramName);
        }
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                query.setParameter(entry.getKey(), entry.getValue());
            }
        }
        if (queryClauses != null) {
            for (Map.Entry<String, Object> entry : queryClauses.getParams().entrySet()) {
                query.setParameter(entry.getKey(), entry.getValue());
            }
        }

        // Only the page query is logged, so each load logs one query string.
        if (!isCountQuery) {
            log.debug("Resulting query for cards loading is: " + query.getQueryString());
        }
        return query;
    }

    protected Integer getSearchQueryKey(SearchFolder folder, String searchTerm) {
        // A non-empty term runs the full-text search for the folder's entity type, and the
        // helper's result becomes the Integer key.
        return StringUtils.isNotEmpty(searchTerm) ? Integer.valueOf(thesisFtsFilterHelper.search(searchTerm, folder.getEntityType())) : null;
    }

    protected void addQueryResultCondition(FilterConditionsParser.QueryClauses queryClauses, int queryKey) {
        // The comma form adds the query-result table as a cross join that the where condition
        // below narrows to matching rows.
        queryClauses.addJoinClause(", sys$QueryResult qr");
        // An explicit " and " is needed because the top-level separator is empty; an existing
        // "(a)" then reads "((a)  and (qr...))" from getWhereClause.
        String wherePrefix = queryClauses.getWhereClause().isEmpty() ? "" : " and ";
        queryClauses.addWhereClause(
                wherePrefix + "(qr.entityId = {E}.id and qr.queryKey = :queryKey and qr.sessionId = :sessionId)");
        queryClauses.getParams().put("queryKey", queryKey);
        // The session id keeps rows stored for other sessions out of the result.
        queryClauses.getParams().put("sessionId", userSessionSource.getUserSession().getId());
    }

    public List<FolderCardsLoader> getLoaders() {
        return loaders;
    }

    /**
     * Replaces the discovered list; passing null makes the next getLoader look up the beans again.
     */
    public void setLoaders(List<FolderCardsLoader> loaders) {
        this.loaders = loaders;
    }
}
