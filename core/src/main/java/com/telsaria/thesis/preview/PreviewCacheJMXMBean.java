package com.telsaria.thesis.preview;

import java.io.File;

public interface PreviewCacheJMXMBean {

    String NAME = "df_PreviewCacheJMX";

    /**
     * Performs eviction of the oldest items
     */
    String eviction();

    /**
     * Clears cache directory
     */
    String clear();

    /**
     * Sets cache directory
     *
     * @param cacheDir New cache directory
     */
    void setCacheDir(String cacheDir);

    /**
     * Returns cache directory
     *
     * @return Cache directory
     */
    String getCacheDir();

    /**
     * Sets the maximum allowable number of items to store at a time
     *
     * @param maxCacheSize Maximum number of items
     */
    void setMaxCacheSize(int maxCacheSize);

    /**
     * Returns the maximum allowable number of items to store at a time
     *
     * @return Maximum number of items
     */
    int getMaxCacheSize();

    /**
     * Returns current calculated directory file cache
     *
     * @return cache directory
     */
    File getCurrentCacheDir();

    /**
     * Returns count of files in cache
     *
     * @return cache size
     */
    int getCacheSize();

    /**
     * Getting value whether the cache is enabled or not
     *
     * @return True if enable and false if disable
     */
    boolean isEnabled();

    /**
     * Set cache state
     *
     * @param value True if enable and false if disable
     */
    void setEnabled(boolean value);
}
