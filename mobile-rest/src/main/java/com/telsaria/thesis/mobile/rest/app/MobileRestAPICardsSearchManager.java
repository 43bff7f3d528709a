/*
 * Runs a full-text search for a mobile client over the card entity types listed by
 * MobileClientCardsService and returns one page of results plus a total count. Each listed entity
 * name is first replaced by its effective meta-class name, and the search runs once over all of
 * them. The hits are then regrouped per entity and filtered by a database query that keeps only
 * cards the load returns, dropping template documents. The total is counted after filtering but
 * before paging, and hit details are loaded only for entries on the returned page.
 */
package com.telsaria.thesis.mobile.rest.app;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.fts.app.FtsService;
import com.telsaria.fts.app.HitInfoLoaderService;
import com.telsaria.fts.global.HitInfo;
import com.telsaria.fts.global.SearchResult;
import com.telsaria.fts.global.SearchResultEntry;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientCardsService;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardSearchResult;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.mobile.rest.dto.CardsSearchResponse;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(MobileRestAPICardsSearchManager.NAME)
public class MobileRestAPICardsSearchManager {
    public static final String NAME = "thesis_mobileRestAPICardsSearchManager";

    @Inject
    protected MobileClientCardsService mobileClientCardsService;

    @Inject
    protected FtsService ftsService;

    @Inject
    protected HitInfoLoaderService hitInfoLoaderService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected DataService dataService;

    public CardsSearchResponse searchCards(String quickFilter, String offset_s, String max_results_s) {
        // A blank term is rejected before any service call. The term is lower-cased only for the
        // search itself, while hit infos get it as given.
        if (StringUtils.isBlank(quickFilter))
            throw new IllegalArgumentException("Search term isn't specified");

        List<String> cardEntitiesForSearch = mobileClientCardsService.getCardEntitiesForSearch();
        // Mapping to the effective meta-class makes the search and the filter queries use the
        // entity that replaces an extended one; getClassNN fails on an unknown name.
        List<String> effectiveCardEntities = Lists.newArrayList(cardEntitiesForSearch.stream().map(input -> {
            MetaClass effectiveMetaClass = metadata.getExtendedEntities().getEffectiveMetaClass(metadata.getClassNN(input));
            return effectiveMetaClass.getName();
        }).collect(Collectors.toList()));
        SearchResult searchResult = ftsService.search(quickFilter.toLowerCase(), effectiveCardEntities);

        List<SearchResultEntry> entries = Lists.newArrayList();
        for (String entityName : effectiveCardEntities) {
            // Copying into a HashSet lets filterCardSearchEntries remove entries in place, but the
            // order of hits within an entity is not kept.
            Set<SearchResultEntry> entityEntries = Sets.newHashSet(searchResult.getEntriesByEntityName(entityName));
            filterCardSearchEntries(entityEntries, entityName);
            entries.addAll(entityEntries);
        }

        // Counted before paging so the client gets the full number of matches, not just the page
        // size.
        int totalResultsSize = entries.size();
        // Paging is skipped for an empty list because getListPartition would reject every offset
        // when there are no entries.
        if (CollectionUtils.isNotEmpty(entries)) {
            entries = getListPartition(offset_s, max_results_s, entries);
            loadHitInfos(entries, quickFilter);
        }

        List<CardSearchResult> cardSearchResults = mobileClientCardsService.createCardSearchResults(entries);

        return new CardsSearchResponse(cardSearchResults, totalResultsSize);
    }

    /**
     * Keeps only entries whose id is returned by a load of this entity restricted to the hit ids,
     * so cards the load omits and, for Doc types, templates are removed from the caller's set.
     */
    protected void filterCardSearchEntries(Set<SearchResultEntry> entries, String entityName) {
        if (CollectionUtils.isEmpty(entries))
            return;

        List<UUID> cardIds = Lists.newArrayList();
        for (SearchResultEntry entry : entries) {
            cardIds.add((UUID) entry.getEntityInfo().getId());
        }

        LoadContext loadContext = new LoadContext(Card.class);
        loadContext.setView("_minimal");
        loadContext.setQueryString(getQueryStringForFilter(entityName)).setParameter("cardIds", cardIds);

        List<Card> cards = dataService.loadList(loadContext);
        Set<UUID> availableCardsIds = Sets.newHashSet();
        for (Card card : cards) {
            availableCardsIds.add(card.getId());
        }
        Iterables.removeIf(entries, entry -> !availableCardsIds.contains(entry.getEntityInfo().getId()));
    }

    /**
     * Makes one hitInfoLoaderService call per entry, which is why it runs only on the paged list.
     */
    protected void loadHitInfos(Collection<SearchResultEntry> entityEntries, String quickFilter) {
        for (SearchResultEntry searchResultEntry : entityEntries) {
            List<HitInfo> hitInfos = hitInfoLoaderService.loadHitInfos(searchResultEntry.getEntityInfo().getEntityName(),
                    searchResultEntry.getEntityInfo().getId(), quickFilter);
            searchResultEntry.setHitInfos(hitInfos);
        }
    }

    protected String getQueryStringForFilter(String entityName) {
        String queryString = "select c from " + entityName + " c where c.id in :cardIds";

        MetaClass metaClass = metadata.getClassNN(entityName);
        // Only Doc subclasses get the template exclusion; other card types are filtered by id
        // alone.
        if (Doc.class.isAssignableFrom(metaClass.getJavaClass()))
            queryString += " and c.template <> true";
        return queryString;
    }

    protected List<SearchResultEntry> getListPartition(String offset_s, String max_results_s, List<SearchResultEntry> entries) {
        // Unless both values are given, the whole filtered list is returned unpaged.
        if (StringUtils.isNotBlank(offset_s) && StringUtils.isNotBlank(max_results_s)) {
            int offset;
            try {
                offset = Integer.parseInt(offset_s);
            } catch (Exception e) {
                throw new IllegalArgumentException("Can not parse offset");
            }

            int max_results;
            try {
                max_results = Integer.parseInt(max_results_s);
            } catch (Exception e) {
                throw new IllegalArgumentException("Can not parse max_results");
            }

            // The offset must point at an existing entry, so an offset equal to the size is
            // rejected rather than giving an empty page.
            if (offset < 0 || offset >= entries.size())
                throw new IllegalArgumentException("Offset value is out of bounds");
            // -1 means all remaining entries. Example: with 25 entries, offset 20 and max_results
            // 10, the right border 30 is clamped to 25, so entries 20 to 24 are returned.
            if (max_results < -1 || max_results == 0)
                throw new IllegalArgumentException("Max results must be -1 or > 0");

            int leftBorder = offset;
            int rightBorder = max_results == -1 ? entries.size() : offset + max_results;
            if (rightBorder > entries.size())
                rightBorder = entries.size();

            // Copied into a new list so the result is not a view backed by the full list.
            entries = Lists.newArrayList(entries.subList(leftBorder, rightBorder));
        }
        return entries;
    }
}
