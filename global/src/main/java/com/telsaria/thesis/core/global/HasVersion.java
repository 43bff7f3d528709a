/*
 * Contract for an object linked to a parent card through versionOf, whose createVersion takes a
 * parent and a set that gathers entities to commit.
 */
package com.telsaria.thesis.core.global;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.workflow.core.entity.Card;

import java.util.Set;

public interface HasVersion<T extends Card> {

    public T getVersionOf();

    public void setVersionOf(T versionOf);

    public void createVersion(T parent, Set<Entity> toCommit);
}
