/* Stand-in for the framework (fts core tier): searchers of the index, written from the project's callers. */
package com.telsaria.fts.core.sys;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.io.IOException;

/** A searcher over the latest committed state of the index (the reader is reopened when the index changed). */
@Component(IndexSearcherProvider.NAME)
public class IndexSearcherProvider {

    public static final String NAME = "fts_IndexSearcherProvider";

    @Inject
    protected DirectoryProvider directoryProvider;

    protected DirectoryReader reader;

    public synchronized IndexSearcher acquireIndexSearcher() {
        try {
            if (reader == null) {
                reader = DirectoryReader.open(directoryProvider.getDirectory());
            } else {
                DirectoryReader newReader = DirectoryReader.openIfChanged(reader);
                if (newReader != null) {
                    reader.decRef();
                    reader = newReader;
                }
            }
            reader.incRef();
            return new IndexSearcher(reader);
        } catch (IOException e) {
            throw new RuntimeException("Unable to open the full-text index for searching", e);
        }
    }

    /** Gives back a searcher of {@link #acquireIndexSearcher()}; its reader closes once no searcher and no newer state needs it. */
    public void releaseIndexSearcher(IndexSearcher searcher) {
        try {
            searcher.getIndexReader().decRef();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
