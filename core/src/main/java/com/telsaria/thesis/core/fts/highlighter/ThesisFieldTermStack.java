package com.telsaria.thesis.core.fts.highlighter;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.vectorhighlight.FieldQuery;
import org.apache.lucene.search.vectorhighlight.FieldTermStack;
import org.apache.lucene.util.BytesRef;

import java.io.IOException;
import java.util.TreeMap;

/**
 * The term stack of the query terms in a document's field, plus the field markers of that field: the terms
 * starting with "^^" that open the text of each property, by their start offset. The fragments builder
 * tells by them which property a hit lies in.
 */
public class ThesisFieldTermStack extends FieldTermStack {

    protected static final String FIELD_MARKER = "^^";

    protected final TreeMap<Integer, String> fields = new TreeMap<>();

    public ThesisFieldTermStack(IndexReader reader, int docId, String fieldName, FieldQuery fieldQuery)
            throws IOException {
        super(reader, docId, fieldName, fieldQuery);
        Terms vector = reader.termVectors().get(docId, fieldName);
        if (vector == null || !vector.hasOffsets()) {
            return;
        }
        TermsEnum termsEnum = vector.iterator();
        PostingsEnum postings = null;
        BytesRef text;
        while ((text = termsEnum.next()) != null) {
            String term = text.utf8ToString();
            if (!term.startsWith(FIELD_MARKER)) {
                continue;
            }
            postings = termsEnum.postings(postings, PostingsEnum.OFFSETS);
            if (postings.nextDoc() == DocIdSetIterator.NO_MORE_DOCS) {
                continue;
            }
            for (int i = 0; i < postings.freq(); i++) {
                postings.nextPosition();
                fields.put(postings.startOffset(), term);
            }
        }
    }

    public TreeMap<Integer, String> getFields() {
        return fields;
    }
}
