/*
 * Runs the Lucene queries behind the Thesis filter search and entity renaming. searchAllFieldLight
 * matches documents of the given entities in a first pass, then runs one reference query for each
 * entity that the first pass collected; both passes write into one shared result map.
 * searchLuceneDocuments and searchAllFieldLight each release the index searcher they acquire in a
 * finally block, while getSearcher leaves releasing to its caller.
 */
package com.telsaria.thesis.core.fts;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.fts.core.sys.LuceneSearcherBean;
import com.telsaria.fts.global.EntityInfo;
import com.telsaria.thesis.core.fts.index.ThesisFtsConfigLoader;
import com.telsaria.thesis.core.fts.index.ThesisFtsConstants;
import com.telsaria.thesis.core.fts.search.ThesisFtsMainSearchCollector;
import com.telsaria.thesis.core.fts.search.ThesisFtsReferenceSearchCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class ThesisLuceneSearcher extends LuceneSearcherBean {

    /**
     * Collects the stored documents whose entity term equals entityName exactly, case included.
     * The hit limit is maxDoc, the reader's document count, so no match is cut off. The field name
     * is returned with the documents so the caller can rewrite and delete by the same field.
     */
    public Pair<List<Document>, String> searchLuceneDocuments(String entityName) {
        List<Document> luceneDocuments = new ArrayList<>();
        Term term = new Term("entity", entityName);

        try {
            IndexSearcher searcher = indexSearcherProvider.acquireIndexSearcher();
            try {
                TermQuery query = new TermQuery(term);

                TopDocs topDocs = searcher.search(query, searcher.getIndexReader().maxDoc());

                for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                    luceneDocuments.add(searcher.doc(scoreDoc.doc));
                }
            } finally {
                indexSearcherProvider.releaseIndexSearcher(searcher);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        return new Pair<>(luceneDocuments, "entity");
    }

    /**
     * A document matches only if it matches the all-field query and at least one name clause. Each
     * name adds three clauses: a PARENT_NAME term and an entity term with the name lowercased, and
     * an entity term with the name as given. A name Ab thus tests parent ab, entity ab and entity
     * Ab.
     */
    public Query createQueryWithEntityName(String searchTerm, Set<String> consolidatedNames) {
        Query query = createQueryForAllFieldSearch(searchTerm);
        BooleanQuery.Builder parentNameQueryBuilder = new BooleanQuery.Builder();
        for (String parentName : consolidatedNames) {
            parentNameQueryBuilder.add(new TermQuery(new Term(ThesisFtsConstants.PARENT_NAME, parentName.toLowerCase())),
                    BooleanClause.Occur.SHOULD);
            parentNameQueryBuilder.add(new TermQuery(new Term("entity", parentName.toLowerCase())), BooleanClause.Occur.SHOULD);
            parentNameQueryBuilder.add(new TermQuery(new Term("entity", parentName)), BooleanClause.Occur.SHOULD);
        }
        return new BooleanQuery.Builder()
                .add(parentNameQueryBuilder.build(), BooleanClause.Occur.MUST)
                .add(query, BooleanClause.Occur.MUST)
                .build();
    }

    /**
     * Matches documents of one of the named entities whose links field holds idTerm; unlike the
     * main query, it does not look at PARENT_NAME.
     */
    public Query createQueryForReference(String idTerm, Set<String> consolidatedNames) {
        BooleanQuery.Builder parentNameQuery = new BooleanQuery.Builder();
        for (String parentName : consolidatedNames) {
            parentNameQuery.add(new TermQuery(new Term("entity", parentName.toLowerCase())), BooleanClause.Occur.SHOULD);
            parentNameQuery.add(new TermQuery(new Term("entity", parentName)), BooleanClause.Occur.SHOULD);
        }

        return new BooleanQuery.Builder()
                .add(parentNameQuery.build(), BooleanClause.Occur.MUST)
                .add(new TermQuery(new Term("links", idTerm)), BooleanClause.Occur.MUST)
                .build();
    }

    /**
     * Both collectors fill the same result map and share the max cap. One searcher serves both
     * passes, so the reference pass sees the same index state as the main pass.
     */
    public Map<UUID, Integer> searchAllFieldLight(String searchTerm, Set<String> consolidatedNames, int max) {
        Map<UUID, Integer> result = new HashMap<>();
        Query query = createQueryWithEntityName(searchTerm, consolidatedNames);
        try {
            ThesisFtsConfigLoader configLoader = AppBeans.get(ThesisFtsConfigLoader.class);
            ThesisFtsMainSearchCollector thesisFtsMainSearchCollector = new ThesisFtsMainSearchCollector(
                    result, consolidatedNames, configLoader.getStoreLinksEntitiess(), max);
            IndexSearcher searcher = indexSearcherProvider.acquireIndexSearcher();
            try {
                searcher.search(query, thesisFtsMainSearchCollector);

                // For each entity gathered by the main collector, the reference collector is first
                // given that entity's number from the map, then fed the documents that link to the
                // entity's string form.
                Map<EntityInfo, Integer> docByReferenceEntityMap = thesisFtsMainSearchCollector.getDocByReferenceEntityMap();
                ThesisFtsReferenceSearchCollector ftsReferenceSearchCollector = new ThesisFtsReferenceSearchCollector(result, max);
                for (Map.Entry<EntityInfo, Integer> entry : docByReferenceEntityMap.entrySet()) {
                    ftsReferenceSearchCollector.setCurrentReferenceDoc(entry.getValue());
                    searcher.search(createQueryForReference(entry.getKey().toString(), consolidatedNames), ftsReferenceSearchCollector);
                }
            } finally {
                indexSearcherProvider.releaseIndexSearcher(searcher);
            }
        } catch (IOException e) {
            throw new RuntimeException("Error while search.", e);
        }

        return result;
    }

    /**
     * Callers must return the searcher through indexSearcherProvider.releaseIndexSearcher, as
     * ThesisFtsManager does in its finally blocks.
     */
    public IndexSearcher getSearcher() {
        return indexSearcherProvider.acquireIndexSearcher();
    }
}
