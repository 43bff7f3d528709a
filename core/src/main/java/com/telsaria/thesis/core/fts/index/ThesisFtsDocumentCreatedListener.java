/*
 * Lucene indexer listener that, for each created document, looks up the traverse fields registered
 * for the entity's effective class and hands document, entity and fields to
 * ThesisFtsMigrationWorker. It registers itself with the indexer once injection completes.
 */
package com.telsaria.thesis.core.fts.index;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.fts.core.sys.EntityDescr;
import com.telsaria.fts.core.sys.LuceneIndexer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.lucene.document.Document;
import org.springframework.stereotype.Component;

@Component(ThesisFtsDocumentCreatedListener.NAME)
public class ThesisFtsDocumentCreatedListener implements LuceneIndexer.DocumentCreatedListener {
    public static final String NAME = "thesis_ThesisFtsDocumentCreatedListener";

    @Inject
    protected ThesisFtsMigrationWorker migrationWorker;

    @Inject
    protected LuceneIndexer luceneIndexer;

    @PostConstruct
    public void init() {
        luceneIndexer.addListener(this);
    }

    @Override
    public void onDocumentCreated(Document document, Entity entity, EntityDescr entityDescr) {
        // Fetched on every call; the first call can trigger configuration loading through
        // getTraverseProperties.
        Map<String, Set<FtsMetaField>> traverseProperties = AppBeans.get(ThesisFtsConfigLoader.class).getTraverseProperties();
        MetaClass effectiveClass = AppBeans.get(ExtendedEntities.class).getEffectiveMetaClass(entity.getClass());
        Set<FtsMetaField> set = traverseProperties.get(effectiveClass.getName());
        // Classes with no traverse fields still reach the migration worker, with an empty set
        // instead of null.
        if (set == null) {
            set = new HashSet<>();
        }
        migrationWorker.migrateToThesisIndexes(document, entity, set);
    }
}
