package com.telsaria.thesis.preview;

import com.telsaria.cuba.core.entity.FileDescriptor;

import java.io.File;

public interface PreviewCacheAPI {

    String NAME = "df_PreviewCache";

    /**
     * Stores preview to cache
     *
     * @param item Item
     * @param data Data
     */
    void put(FileDescriptor item, byte[] data);

    /**
     * Returns preview from cache
     *
     * @param item Item
     * @return preview data from cache or null if absent
     */
    byte[] get(FileDescriptor item);

    /**
     * Returns current directory file cache
     *
     * @return cache directory
     */
    File getCacheDir();

    /**
     * Returns count of files in cache
     *
     * @return count of files
     */
    int getCacheSize();

    /**
     * Performs eviction of the oldest data
     */
    void eviction();

    /**
     * Performs eviction of the oldest data by scheduler
     */
    void evictionByScheduler();

    /**
     * Clears all data from cache
     */
    void clear();

    /**
     * Reads the stored setting on every call, so toggling takes effect immediately without
     * restart.
     */
    boolean isEnabled();

    void setEnabled(boolean value);
}
