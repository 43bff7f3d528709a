/*
 * Bundles the six before and after entity listener interfaces for one entity type and gives each
 * callback an empty default, so an implementing class overrides only the hooks it needs.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.listener.AfterDeleteEntityListener;
import com.telsaria.cuba.core.listener.AfterInsertEntityListener;
import com.telsaria.cuba.core.listener.AfterUpdateEntityListener;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;

import java.sql.Connection;

public interface EntityListenerAdapter<T extends Entity<?>> extends BeforeInsertEntityListener<T>,
        BeforeUpdateEntityListener<T>,
        BeforeDeleteEntityListener<T>,
        AfterInsertEntityListener<T>,
        AfterUpdateEntityListener<T>,
        AfterDeleteEntityListener<T> {

    /**
     * The after-callbacks receive a JDBC Connection rather than an EntityManager, and by default
     * they do nothing.
     */
    @Override
    default void onAfterDelete(T entity, Connection connection) {

    }

    @Override
    default void onAfterInsert(T entity, Connection connection) {

    }

    @Override
    default void onAfterUpdate(T entity, Connection connection) {

    }

    /**
     * The before-callbacks get the EntityManager. Because the defaults are empty, a hook that is
     * not overridden leaves the entity unchanged.
     */
    @Override
    default void onBeforeDelete(T entity, EntityManager entityManager) {

    }

    @Override
    default void onBeforeInsert(T entity, EntityManager entityManager) {

    }

    @Override
    default void onBeforeUpdate(T entity, EntityManager entityManager) {

    }
}
