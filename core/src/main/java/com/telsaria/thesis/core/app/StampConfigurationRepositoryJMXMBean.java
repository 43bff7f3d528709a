package com.telsaria.thesis.core.app;

/**
 * JMX interface for clearing the stamp configuration cache.
 */
public interface StampConfigurationRepositoryJMXMBean {
    /**
     * Bean name shared by the implementation and its registration.
     */
    String NAME = "ts_StampConfigurationRepositoryJMX";

    String invalidate();
}
