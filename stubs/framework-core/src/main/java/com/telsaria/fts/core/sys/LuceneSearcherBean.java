/* Stand-in for the framework (fts core tier): the searcher of the index, written from the project's callers. */
package com.telsaria.fts.core.sys;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

import javax.inject.Inject;
import java.io.IOException;

/** Queries over the "all" field: every word of the search term must occur. */
public class LuceneSearcherBean {

    @Inject
    protected IndexSearcherProvider indexSearcherProvider;

    protected final Analyzer analyzer = new EntityAttributeAnalyzer();

    public Query createQueryForAllFieldSearch(String searchTerm) {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        try (TokenStream stream = analyzer.tokenStream(LuceneIndexerBean.FLD_ALL, searchTerm)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            stream.reset();
            while (stream.incrementToken()) {
                builder.add(new TermQuery(new Term(LuceneIndexerBean.FLD_ALL, term.toString())), BooleanClause.Occur.MUST);
            }
            stream.end();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return builder.build();
    }
}
