/*
 * Keeps generated preview bytes as files in a cache directory, one file per FileDescriptor, named
 * by its id plus .tmp. put and get do nothing when the cache is disabled, while eviction, clear
 * and getCacheSize run regardless of that flag. A read-write lock lets many get calls read at
 * once, while writing, eviction, clearing and counting exclude each other and all readers. The
 * directory is resolved lazily, once, from configuration. evictionByScheduler runs eviction only
 * on the started cluster master with the cache enabled.
 */
package com.telsaria.thesis.preview;

import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.sys.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(PreviewCacheAPI.NAME)
@ThreadSafe
public class PreviewCache implements PreviewCacheAPI {

    protected static final String DEFAULT_CACHE_DIR_PATH = "filecache";

    protected static final String CACHED_FILE_EXTENSION = ".tmp";

    protected final Log log = LogFactory.getLog(PreviewCache.class);

    protected PreviewCacheConfig config;

    protected GlobalConfig globalConfig;

    /**
     * Volatile so that the double-checked init in getCacheDir publishes the File safely; once set
     * it is never reset, so this instance does not pick up later changes to the directory setting.
     */
    protected volatile File cacheDir;

    @Inject
    protected ClusterManagerAPI clusterManager;

    /**
     * Lock for read/write access to cache directory
     */
    protected ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();

    @Inject
    protected void initialize(Configuration configuration) {
        this.config = configuration.getConfig(PreviewCacheConfig.class);
        this.globalConfig = configuration.getConfig(GlobalConfig.class);
    }

    @Override
    public void put(FileDescriptor item, byte[] data) {
        if (!isEnabled())
            return;

        File cacheDir = getCacheDir();

        // Uses the same name derivation as get, so a second put for the same id overwrites the
        // earlier file.
        String cachedFileName = item.getId() + CACHED_FILE_EXTENSION;
        File cachedFile = new File(cacheDir, cachedFileName);

        try {
            cacheLock.writeLock().lock();
            FileUtils.writeByteArrayToFile(cachedFile, data);
        } catch (IOException ex) {
            // Write failures are only logged, so the caller cannot tell whether the preview was
            // cached.
            log.error(ex);
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    @Override
    public byte[] get(FileDescriptor item) {
        if (!isEnabled())
            return null;

        File cacheDir = getCacheDir();

        String cachedFileName = item.getId() + CACHED_FILE_EXTENSION;
        File cachedFile = new File(cacheDir, cachedFileName);
        try {
            cacheLock.readLock().lock();
            // A missing file returns null, the same result as a disabled cache or a read error.
            return cachedFile.exists() ? FileUtils.readFileToByteArray(cachedFile) : null;
        } catch (IOException ex) {
            log.error(ex);
            return null;
        } finally {
            cacheLock.readLock().unlock();
        }
    }

    @Override
    public void eviction() {
        final File cacheDir = getCacheDir();
        if (cacheDir.isDirectory()) {
            cacheLock.writeLock().lock();
            try {
                // Lists files recursively with any extension, so files in subfolders and files not
                // written by put also count toward the limit.
                List<File> files = new ArrayList<>(FileUtils.listFiles(cacheDir, null, true));
                if (files.size() > config.getMaxCacheSize()) {
                    // Sorted newest first: with a limit of 100 and 130 files, indices 100 to 129,
                    // the 30 oldest by modification time, are deleted; a limit of 0 deletes every
                    // file.
                    files.sort(LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                    for (int i = config.getMaxCacheSize(); i < files.size(); i++) {
                        FileUtils.deleteQuietly(files.get(i));
                    }
                }
            } finally {
                cacheLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void evictionByScheduler() {
        // These checks return quietly before startup, on non-master nodes and when the cache is
        // disabled, so in a cluster only the master runs the scheduled trim.
        if (!AppContext.isStarted()) {
            log.info("Application context is not started");
            return;
        }
        if (!clusterManager.isMaster()) {
            log.info("Cluster manager is not master");
            return;
        }
        if (!isEnabled()) {
            log.debug("Preview cache is disabled");
            return;
        }
        eviction();
    }

    @Override
    public void clear() {
        File cacheDir = getCacheDir();

        if (cacheDir.isDirectory()) {
            try {
                cacheLock.writeLock().lock();
                FileUtils.cleanDirectory(cacheDir);
            } catch (IOException e) {
                // Cleaning failures are rethrown unchecked, unlike put and get, which only log
                // them.
                throw new RuntimeException(e);
            } finally {
                cacheLock.writeLock().unlock();
            }
        }
    }

    @Override
    public final File getCacheDir() {
        if (cacheDir == null) {
            synchronized (this) {
                if (cacheDir == null) {
                    String cacheDirPath = config.getCacheDir();
                    // A blank setting, null included, falls back to a filecache folder under the
                    // global temp directory.
                    if (StringUtils.isBlank(cacheDirPath)) {
                        String tempDirPath = globalConfig.getTempDir();
                        cacheDir = new File(tempDirPath, DEFAULT_CACHE_DIR_PATH);
                    } else {
                        cacheDir = new File(cacheDirPath);
                    }

                    // The result of mkdirs is ignored; if the folder cannot be created, the
                    // isDirectory checks make eviction and clear do nothing and getCacheSize
                    // return 0.
                    cacheDir.mkdirs();
                }
            }
        }
        return cacheDir;
    }

    @Override
    public int getCacheSize() {
        File cacheDir = getCacheDir();

        if (cacheDir.isDirectory()) {
            // Takes the write lock, not the read lock, so counting waits for and blocks get calls
            // as well as writers.
            cacheLock.writeLock().lock();
            try {
                Collection files = FileUtils.listFiles(cacheDir, null, true);
                return files.size();
            } finally {
                cacheLock.writeLock().unlock();
            }
        } else {
            return 0;
        }
    }

    @Override
    public boolean isEnabled() {
        return config.isEnabled();
    }

    @Override
    public void setEnabled(boolean value) {
        // The flag is stored in PreviewCacheConfig, not in this bean, so put and get read the new
        // value on their next call.
        config.setEnabled(value);
    }
}
