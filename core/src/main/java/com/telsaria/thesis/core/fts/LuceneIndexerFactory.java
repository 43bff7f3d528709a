/*
 * Chooses which Lucene indexer full-text search gets: a recognition-capable indexer when the image
 * recognition worker reports recognition enabled for full-text search, and the standard indexer
 * bean otherwise.
 */
package com.telsaria.thesis.core.fts;

import com.telsaria.fts.core.sys.LuceneIndexer;
import com.telsaria.fts.core.sys.LuceneIndexerBean;
import com.telsaria.thesis.core.app.workflow.ImageRecognitionWorker;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("thesis_LuceneIndexerFactory")
public class LuceneIndexerFactory {
    public static final String NAME = "thesis_LuceneIndexerFactory";

    @Inject
    protected ImageRecognitionWorker recognitionWorker;

    /**
     * Each call builds a new instance, and the flag is read at call time.
     */
    public LuceneIndexer createLuceneIndexer() {
        if (recognitionWorker.getRecognitionInFtsEnabled()) {
            return new RecognitionLuceneIndexer();
        } else {
            return new LuceneIndexerBean();
        }
    }
}
