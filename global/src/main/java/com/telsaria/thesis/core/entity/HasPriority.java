/*
 * Marks an entity that exposes a Priority through a getter.
 */
package com.telsaria.thesis.core.entity;

public interface HasPriority {

    public Priority getPriority();
}
