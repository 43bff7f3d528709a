/*
 * A Lucene FastVectorHighlighter subclass that returns the best match in a document as a pair of
 * field path and highlighted text. getFieldFragList builds the term stack with
 * ThesisFieldTermStack and hands its offset-to-field map to the ThesisFragmentsBuilder.
 * getThesisBestFragment runs the inherited best-fragment call and returns the hit the builder
 * holds afterwards.
 */
package com.telsaria.thesis.core.fts.highlighter;

import com.telsaria.bali.datastruct.Pair;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.vectorhighlight.FastVectorHighlighter;
import org.apache.lucene.search.vectorhighlight.FieldFragList;
import org.apache.lucene.search.vectorhighlight.FieldPhraseList;
import org.apache.lucene.search.vectorhighlight.FieldQuery;
import org.apache.lucene.search.vectorhighlight.FieldTermStack;
import org.apache.lucene.search.vectorhighlight.FragListBuilder;

public class ThesisFastVectorHighlighter extends FastVectorHighlighter {

    /**
     * Kept as its own type to reach setFields and getHit. Only the four-argument constructor sets
     * it, and both methods below dereference it.
     */
    private ThesisFragmentsBuilder fragmentsBuilder;
    protected List<FieldTermStack.TermInfo> fields;

    public ThesisFastVectorHighlighter() {
    }

    public ThesisFastVectorHighlighter(boolean phraseHighlight, boolean fieldMatch) {
        super(phraseHighlight, fieldMatch);
    }

    public ThesisFastVectorHighlighter(boolean phraseHighlight, boolean fieldMatch,
                                       FragListBuilder fragListBuilder, ThesisFragmentsBuilder fragmentsBuilder) {
        super(phraseHighlight, fieldMatch, fragListBuilder, fragmentsBuilder);
        this.fragmentsBuilder = fragmentsBuilder;
    }

    public final Pair<String, String> getThesisBestFragment(final FieldQuery fieldQuery, IndexReader reader, int docId,
                                            String fieldName, int fragCharSize) throws IOException {

        // The returned String is ignored; only the builder's stored hit is returned.
        super.getBestFragment(fieldQuery, reader, docId, fieldName, fragCharSize);

        return fragmentsBuilder.getHit();
    }

    public FieldFragList getFieldFragList(FragListBuilder fragListBuilder,
                                          final FieldQuery fieldQuery, IndexReader reader, int docId,
                                          String fieldName, int fragCharSize) throws IOException {

        // The term stack also yields the map from offsets to field markers that the builder's
        // getField resolves against. It is passed over before the frag list is built.
        ThesisFieldTermStack fieldTermStack = new ThesisFieldTermStack (reader, docId, fieldName, fieldQuery);
        FieldPhraseList fieldPhraseList = new FieldPhraseList (fieldTermStack, fieldQuery, getPhraseLimit());

        fragmentsBuilder.setFields(fieldTermStack.getFields());

        return fragListBuilder.createFieldFragList(fieldPhraseList, fragCharSize);
    }
}
