/*
 * Copies a TaskPattern's patternName into its description on insert and on update; insert reuses
 * the update logic.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.entity.TaskPattern;

import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("thesis_TaskPatternEntityListener")
public class TaskPatternEntityListener implements BeforeUpdateEntityListener<TaskPattern>,
                                           BeforeInsertEntityListener<TaskPattern>{

    @Inject
    protected PersistenceTools persistenceTools;

    @Inject
    protected Persistence persistence;

    @Override
    public void onBeforeUpdate(TaskPattern entity, EntityManager em) {
        // Only a dirty patternName triggers the copy. A null or whitespace-only name stores an
        // empty description rather than null, so a name of "  " becomes "".
        final Set<String> fields = persistenceTools.getDirtyFields(entity);
        if (fields.contains("patternName")) {
            entity.setDescription(StringUtils.isNotBlank(entity.getPatternName()) ? entity.getPatternName() : "");
        }
    }

    @Override
    public void onBeforeInsert(TaskPattern entity, EntityManager em) {
        onBeforeUpdate(entity, em);
    }
}
