/*
 * Exposes the preview cache as a management bean. eviction and clear delegate to PreviewCacheAPI
 * and return a fixed message; the directory and size limit are read and written straight through
 * PreviewCacheConfig.
 */
package com.telsaria.thesis.preview;

import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.security.app.Authenticated;

import java.io.File;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(PreviewCacheJMXMBean.NAME)
public class PreviewCacheJMX implements PreviewCacheJMXMBean {

    @Inject
    protected PreviewCacheAPI fileCache;

    @Inject
    protected Configuration configuration;

    /**
     * Returns the success text whenever eviction returns normally, and eviction runs even when the
     * cache is disabled.
     */
    @Override
    public String eviction() {
        fileCache.eviction();
        return "Oldest files successfully removed";
    }

    @Override
    public String clear() {
        fileCache.clear();
        return "Cache directory successfully cleared";
    }

    /**
     * The new directory is stored, but PreviewCache keeps using the directory it has already
     * resolved.
     */
    @Override
    @Authenticated
    public void setCacheDir(String cacheDir) {
        PreviewCacheConfig config = configuration.getConfig(PreviewCacheConfig.class);
        config.setCacheDir(cacheDir);
    }

    /**
     * Returns the raw setting, which may be blank; getCurrentCacheDir gives the directory actually
     * in use.
     */
    @Override
    public String getCacheDir() {
        PreviewCacheConfig config = configuration.getConfig(PreviewCacheConfig.class);
        return config.getCacheDir();
    }

    /**
     * The new limit is applied on the next eviction run.
     */
    @Override
    @Authenticated
    public void setMaxCacheSize(int maxCacheSize) {
        PreviewCacheConfig config = configuration.getConfig(PreviewCacheConfig.class);
        config.setMaxCacheSize(maxCacheSize);
    }

    @Override
    public int getMaxCacheSize() {
        PreviewCacheConfig config = configuration.getConfig(PreviewCacheConfig.class);
        return config.getMaxCacheSize();
    }

    @Override
    public File getCurrentCacheDir() {
        return fileCache.getCacheDir();
    }

    @Override
    public int getCacheSize() {
        return fileCache.getCacheSize();
    }

    @Override
    public boolean isEnabled() {
        return fileCache.isEnabled();
    }

    @Override
    @Authenticated
    public void setEnabled(boolean value) {
        fileCache.setEnabled(value);
    }
}
