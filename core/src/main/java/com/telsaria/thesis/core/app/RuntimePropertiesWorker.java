/*
 * Reuses the service contract unchanged and only adds its bean name.
 */
package com.telsaria.thesis.core.app;

public interface RuntimePropertiesWorker extends RuntimePropertiesService {
    String NAME = "thesis_RuntimePropertiesWorker";
}
