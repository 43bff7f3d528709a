/* Stand-in for the framework (fts core tier): the index directory, written from the project's callers. */
package com.telsaria.fts.core.sys;

import com.telsaria.cuba.core.sys.AppContext;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The Lucene directory of the index: "fts.indexDir", else "ftsindex" under the data dir ("cuba.dataDir"). */
@Component(DirectoryProvider.NAME)
public class DirectoryProvider {

    public static final String NAME = "fts_DirectoryProvider";

    protected volatile Directory directory;

    public Directory getDirectory() {
        if (directory == null) {
            synchronized (this) {
                if (directory == null) {
                    try {
                        Path path = getIndexPath();
                        Files.createDirectories(path);
                        directory = FSDirectory.open(path);
                    } catch (IOException e) {
                        throw new RuntimeException("Unable to open the full-text index directory", e);
                    }
                }
            }
        }
        return directory;
    }

    protected Path getIndexPath() {
        String indexDir = AppContext.getProperty("fts.indexDir");
        if (StringUtils.isNotBlank(indexDir)) {
            return Paths.get(indexDir);
        }
        String dataDir = AppContext.getProperty("cuba.dataDir");
        if (StringUtils.isBlank(dataDir)) {
            throw new IllegalStateException("Neither fts.indexDir nor cuba.dataDir is set");
        }
        return Paths.get(dataDir, "ftsindex");
    }
}
