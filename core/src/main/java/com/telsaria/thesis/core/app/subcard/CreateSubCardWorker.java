/*
 * Declares the operations for recording the creation of sub-cards as assignments: building one,
 * building and persisting one, recomputing its name and comment, and composing that name and
 * comment from executors and tasks.
 */
package com.telsaria.thesis.core.app.subcard;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.Map;

public interface CreateSubCardWorker {
    /**
     * CreateSubCardWorkerBean uses this as its Spring component name, so lookups by this string
     * resolve to that bean.
     */
    String NAME = "thesis_CreateSubCardWorker";

    Assignment createAssignment(Card card, String name, String comment);

    void updateAssignment(Card parent, Card card, Assignment assignment);

    Map<String, String> createAssignmentName(Card card, Card oldCard, Collection<User> executors, Collection<Task> tasks);

    Assignment formAssignment(Card card, String name, String comment);
}
