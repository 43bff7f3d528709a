package com.telsaria.thesis.core.hazelcast;

import com.telsaria.cuba.core.entity.Entity;

import java.util.List;

/**
 * Loads the entities of a Hazelcast objects cache: all of them, or the current state of the given ones
 * (an entity missing from the result no longer belongs to the cache).
 */
public interface Loader {

    List<? extends Entity> load();

    List<? extends Entity> load(List<? extends Entity> updateItems);

    /** The name of the MyBatis statement the loader selects by. */
    String getMapperName();

    void setMapperName(String mapperName);
}
