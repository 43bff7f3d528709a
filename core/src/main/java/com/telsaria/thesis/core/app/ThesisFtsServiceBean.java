/*
 * Answers the clients' full-text searches through the index manager and builds the result entries
 * here. search first finds which instances match. Then, for each entity name, it makes one light
 * search to learn which ids were found through linked instances, loads each instance for its
 * caption and attaches the hits. getHitPropertyCaption turns a hit's property name into its shown
 * caption, and the remaining members pass straight to the manager.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.fts.core.sys.EntityDescrsManager;
import com.telsaria.fts.global.HitInfo;
import com.telsaria.fts.global.SearchResult;
import com.telsaria.fts.global.SearchResultEntry;
import com.telsaria.thesis.core.entity.filter.FtsHitInfo;
import com.telsaria.thesis.core.entity.filter.RangeSearchResult;
import com.telsaria.thesis.core.entity.filter.ThesisFtsFilterResult;
import com.telsaria.thesis.core.fts.ThesisFtsManagerAPI;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

/**
 * The full-text search service of the clients (cuba_FtsService), over the project's index manager
 * ({@link ThesisFtsManagerAPI}): a search finds the instances the user may see of the given entities (all indexed
 * ones shown in results when none are given), each with its instance name and where the text was found (its own
 * text, else the linked instance's, e.g. an attachment's file, that it was found by).
 */
@Service(ThesisFtsService.NAME)
public class ThesisFtsServiceBean implements ThesisFtsService {

    @Inject
    protected ThesisFtsManagerAPI ftsManager;

    @Inject
    protected EntityDescrsManager entityDescrsManager;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Inject
    protected DataManager dataManager;

    @Override
    public boolean isEntityIndexed(String entityName) {
        return ftsManager.entityIsIndexed(entityName);
    }

    @Override
    public SearchResult search(String searchTerm, List<String> entityNames) {
        // A null list means every described entity that is indexed; an empty list is kept as given
        // and is not widened.
        List<String> names = entityNames != null ? entityNames
                : entityDescrsManager.getDescrByNameMap().keySet().stream().filter(ftsManager::entityIsIndexed)
                .collect(Collectors.toList());
        RangeSearchResult found = ftsManager.pagedSearch(searchTerm, names);
        SearchResult result = new SearchResult(searchTerm);
        // With no matches, the result holds only the search term.
        if (found.getCount() == 0) {
            return result;
        }
        // The whole range is requested at once, so every match becomes an entry; the map groups
        // the matched ids by entity name.
        for (Map.Entry<String, Set<UUID>> entry : found.getRange(0, found.getCount()).entrySet()) {
            // Made once per entity name with the term lower-cased, and reused for each of that
            // entity's ids below.
            ThesisFtsFilterResult docs = ftsManager.lightSearch(searchTerm.toLowerCase(), entry.getKey());
            for (UUID id : entry.getValue()) {
                SearchResultEntry resultEntry = new SearchResultEntry(id, entry.getKey());
                Class<Entity> entityClass = metadata.getClassNN(entry.getKey()).getJavaClass();
                // Loaded with the local view just for its instance name; when nothing is loaded,
                // the entry keeps a null caption but is still added.
                Entity instance = dataManager.load(LoadContext.create(entityClass).setId(id).setView(View.LOCAL));
                resultEntry.setCaption(instance == null ? null : metadata.getTools().getInstanceName(instance));
                List<HitInfo> hits = ftsManager.getResultHitInfo(searchTerm, id).getHits();
                // found through a linked instance (an attachment's file): the hit in that instance's text
                FtsHitInfo linked = hits.isEmpty() && docs.containsDoc(id)
                        ? ftsManager.getHitInfo(searchTerm, docs.getDocId(id)) : null;
                // Hits in the instance's own text are kept as they are. Only an instance with no
                // hits of its own that the light search lists gets a single hit: the property and
                // text from its linked instance.
                resultEntry.setHitInfos(linked == null ? hits : List.of(new HitInfo(linked.getProperty(), linked.getText())));
                result.addEntry(resultEntry);
            }
        }
        return result;
    }

    @Override
    public String getHitPropertyCaption(String entityName, String hitProperty) {
        MetaClass metaClass = metadata.getClassNN(entityName);
        // a hit names its property after the entity of the text it lies in ("ts$CardAttachment.file")
        int dot = hitProperty.indexOf('.');
        // Example: for the hit "ts$CardAttachment.file" on another entity, the part before the dot
        // names a class, so the property becomes "file" and the prefix is that entity's caption
        // and ". ". A part naming no class, or a dot at position 0, leaves the property whole.
        MetaClass hitClass = dot > 0 ? metadata.getClass(hitProperty.substring(0, dot)) : null;
        String prefix = "";
        if (hitClass != null) {
            hitProperty = hitProperty.substring(dot + 1);
            if (!metaClass.equals(hitClass)) {
                prefix = messages.getTools().getEntityCaption(hitClass) + ". ";
                metaClass = hitClass;
            }
        }
        MetaPropertyPath path = metaClass.getPropertyPath(hitProperty);
        if (path == null) {
            // An unknown property path falls back to the raw name, still with the prefix.
            return prefix + hitProperty;
        }
        // The caption is looked up on the class that declares the path's last property.
        return prefix + messages.getTools().getPropertyCaption(path.getMetaProperty().getDomain(), path.getMetaProperty().getName());
    }

    @Override
    public List<String> collectEntityHierarchyNames(String entityName) {
        return ftsManager.collectEntityHierarchyNames(entityName);
    }

    @Override
    public ThesisFtsFilterResult lightSearch(String query, List<String> startsWith) {
        // Converted to a set, so duplicate names are dropped and their order is lost before the
        // manager sees them.
        return ftsManager.lightSearch(query, new HashSet<>(startsWith));
    }

    @Override
    public RangeSearchResult pagedSearch(String query, List<String> entities) {
        return ftsManager.pagedSearch(query, entities);
    }
}
