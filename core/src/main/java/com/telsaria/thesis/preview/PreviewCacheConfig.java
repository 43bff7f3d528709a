/*
 * Database-backed settings for the preview cache: the directory (a blank value makes PreviewCache
 * use a filecache folder under the global temp directory), the number of files eviction keeps
 * (default 100), and whether put and get are active (default true).
 */
package com.telsaria.thesis.preview;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInt;

@Source(type = SourceType.DATABASE)
public interface PreviewCacheConfig extends Config {

    @Property("thesis.preview.cacheDir")
    String getCacheDir();

    void setCacheDir(String cacheDir);

    @DefaultInt(100)
    @Property("thesis.preview.cache.maxSize")
    int getMaxCacheSize();

    void setMaxCacheSize(int maxCacheSize);

    @DefaultBoolean(true)
    @Property("thesis.preview.cache.enabled")
    boolean isEnabled();

    void setEnabled(boolean enabled);
}
