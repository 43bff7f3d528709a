/*
 * Contract for copying category attributes from one UUID-keyed entity to another, or to each
 * entity of a collection.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;

import java.util.Collection;
import java.util.UUID;

public interface CopyCategoryAttributeAPI {
    String NAME = "thesis_CopyCategoryAttribute";

    <T extends Entity<UUID>> void copyAttributes(T src, T dest);

    <T extends Entity<UUID>> void copyAttributes(T src, Collection<T> dest);
}
