/* Stand-in for the framework (fts core tier), written from the project's callers; not the maker's code. */
package com.telsaria.fts.core.app;

import com.telsaria.fts.app.HitInfoLoaderService;
import com.telsaria.fts.core.sys.IndexSearcherProvider;
import com.telsaria.fts.core.sys.LuceneIndexerBean;
import com.telsaria.fts.global.HitInfo;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link HitInfoLoaderService} of the core tier: where the words of the search term occur in the indexed text of one
 * instance (the stored "all" field, each property's text behind its {@link LuceneIndexerBean#FIELD_MARKER}): a hit
 * per property, its text with the words in bold.
 */
@Service(HitInfoLoaderService.NAME)
public class HitInfoLoaderServiceBean implements HitInfoLoaderService {

    @Inject
    protected IndexSearcherProvider indexSearcherProvider;

    @Override
    public List<HitInfo> loadHitInfos(String entityName, Object entityId, String searchTerm) {
        List<HitInfo> hits = new ArrayList<>();
        String[] words = searchTerm.toLowerCase(Locale.ROOT).trim().split("\\s+");
        IndexSearcher searcher = indexSearcherProvider.acquireIndexSearcher();
        try {
            for (ScoreDoc scoreDoc : searcher.search(new TermQuery(new Term(LuceneIndexerBean.FLD_ID, entityId.toString())), 10).scoreDocs) {
                Document document = searcher.doc(scoreDoc.doc);
                if (!entityName.equals(document.get(LuceneIndexerBean.FLD_ENTITY)) || document.get(LuceneIndexerBean.FLD_ALL) == null) {
                    continue;
                }
                for (String segment : document.get(LuceneIndexerBean.FLD_ALL).split(Pattern.quote(LuceneIndexerBean.FIELD_MARKER))) {
                    int space = segment.indexOf(' ');
                    if (space <= 0) {
                        continue;
                    }
                    String text = segment.substring(space + 1).trim();
                    String highlighted = text;
                    for (String word : words) {
                        Matcher matcher = Pattern.compile("(?i)(" + Pattern.quote(word) + ")").matcher(highlighted);
                        highlighted = matcher.replaceAll("<b>$1</b>");
                    }
                    if (!highlighted.equals(text)) {
                        hits.add(new HitInfo(segment.substring(0, space).replace('^', '.'), highlighted));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("The full-text index can't be read", e);
        } finally {
            indexSearcherProvider.releaseIndexSearcher(searcher);
        }
        return hits;
    }
}
