/*
 * Declares helpers that reload, query, store and remove entities. Each loaded object graph is
 * chosen by a view, passed either directly or by its name for the entity class. Some overloads let
 * the caller choose soft deletion handling and security constraints.
 */
package com.telsaria.thesis.core.utils;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.View;

import java.util.List;
import java.util.Map;

public interface PersistenceTools {
    /**
     * Bean name under which PersistenceToolsImpl registers itself as a component.
     */
    String NAME = "ts_PersistenceTools";

    <T extends Entity> T reloadEntity(T entity, String viewName);

    <T extends Entity> T reloadEntity(T entity, String viewName, boolean softDelete);

    <T extends Entity> T reloadEntity(T entity, View view);

    <T extends Entity> T reloadEntity(T entity, View view, boolean useConstraints);

    <T extends Entity> T reloadEntity(T entity, View view, boolean useConstraints, boolean softDelete);

    <T extends Entity> List<T> getResultList(String query, Map<String, Object> params, View view);

    <T extends Entity> List<T> getResultList(String query, Map<String, Object> params, Class<T> returnedClass, String viewName);

    <T extends Entity> T store(T entity);

    <T extends Entity> T store(T entity, boolean softDeletion);

    <T extends Entity> T getSingleResult(String query, Map<String, Object> params, View view);

    <T extends Entity> T getSingleResult(String query, Map<String, Object> params, Class<T> returnedClass, String viewName);

    <T extends Entity> void remove(T entity);
}
