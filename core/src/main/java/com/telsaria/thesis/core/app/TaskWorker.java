/*
 * Contract of the task bean registered under NAME. It covers task numbering, copying tasks into
 * tasks, patterns and groups, starting workflow processes, and queries about current actors, group
 * membership, unfinished sub-tasks, observers and assignment info.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.AbstractTask;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.exception.StartProcessException;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public interface TaskWorker {
    String NAME = "taskman_TaskWorker";

    String getNextTaskNum();

    String getNextTaskNum(String postfix);

    Task cloneTask(AbstractTask source);

    /**
     * The cloneTask overloads differ only by flags: one pair for attachments and roles, the other
     * for attachments with all their versions, roles and dynamic attributes. Each accepts any
     * AbstractTask and returns a Task.
     */
    Task cloneTask(AbstractTask source, boolean cloneAttachments, boolean cloneRoles);

    Task cloneTask(AbstractTask source, final boolean includeAttachmentsWithAllVersions,
                   final boolean includeRoles, final boolean includeDynamicAttributes);

    void cloneDynamicAttributes(AbstractTask source, Task task);

    void cloneTaskRoles(AbstractTask source, AbstractTask task);

    TaskPattern createTaskPattern(AbstractTask source);

    TaskPattern createTaskPattern(AbstractTask source, boolean cloneAttachments, boolean cloneRoles);

    /**
     * A group is built from one task and a list of card roles, and the isTemplate flag is
     * available only in this overload.
     */
    TaskGroup createTaskGroupWithTasks(Task task, List<CardRole> cardRoles, boolean isTemplate);

    TaskGroup createTaskGroupWithTasks(Task task, List<CardRole> cardRoles);

    Proc getDefaultProc();

    TaskGroup cloneTaskGroup(TaskGroup source, boolean cloneTasks);

    TaskGroup fillTaskGroup(TaskGroup target, TaskGroup source,
                            final boolean includeTasks, final boolean includeFilterValues);

    boolean isSelfAssignedTask(Task task, User user);

    void removeReminders(UUID assignmentId);

    List<User> getCurrentTaskActors(Task task);

    /**
     * The boolean decides whether substitutes are included among the returned actors.
     */
    List<User> getCurrentTaskActors(Task task, boolean includeSubstitutes);

    /**
     * Starting a single task's process may throw the checked StartProcessException. The group form
     * declares none and accepts a null task collection and a null masks map.
     */
    void startTaskProcess(Task task) throws StartProcessException;

    void startTaskProcess(TaskGroup task, @Nullable Collection<Task> groupTasks, @Nullable Map<String, Object> masks);

    TaskGroup getTaskGroupBy(Task task);

    List<Task> getTaskGroupTasksBy(TaskGroup group);

    List<CardAttachment> cloneAttachmentsWithAllVersions(List<CardAttachment> sourceAttachments, Card targetCard);

    Task createTask(TaskGroupTask groupTask);

    boolean isFinishByInitiatorEnabled(Task task);

    boolean isTaskHasUnfinishedSubTasks(Task task);

    AssignmentInfo getAssignmentInfo(Task task);

    void stopObserving(Task task, User user);

    void removeFromObservers(Task task, User user);
}
