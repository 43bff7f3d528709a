/*
 * An in-memory holder for an ordered list of chosen task patterns. It has no table and exists only
 * through its MetaProperty list.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Task patterns chosen together, from which the tasks of a new task group are made.
 */
@MetaClass(name = "tm$TaskPatternGroup")
@SystemLevel
public class TaskPatternGroup extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = -2937650874093351118L;

    /**
     * Starts as an empty list, so callers can add to it without a null check. setTaskPatterns can
     * still replace it with null.
     */
    @MetaProperty
    protected List<TaskPattern> taskPatterns = new ArrayList<>();

    public List<TaskPattern> getTaskPatterns() {
        return taskPatterns;
    }

    public void setTaskPatterns(List<TaskPattern> taskPatterns) {
        this.taskPatterns = taskPatterns;
    }
}
