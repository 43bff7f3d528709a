/* Stand-in for the framework (fts core tier): writers of the index, written from the project's callers. */
package com.telsaria.fts.core.sys;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.io.IOException;

/** Opens a writer on the index directory; the caller closes it (which commits). */
@Component(IndexWriterProvider.NAME)
public class IndexWriterProvider {

    public static final String NAME = "fts_IndexWriterProvider";

    @Inject
    protected DirectoryProvider directoryProvider;

    public IndexWriter getIndexWriter() {
        try {
            IndexWriterConfig config = new IndexWriterConfig(new EntityAttributeAnalyzer());
            config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            return new IndexWriter(directoryProvider.getDirectory(), config);
        } catch (IOException e) {
            throw new RuntimeException("Unable to open the full-text index for writing", e);
        }
    }
}
