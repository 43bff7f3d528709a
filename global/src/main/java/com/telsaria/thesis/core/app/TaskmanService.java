/*
 * Declares task operations: creating tasks from patterns or group entries, cloning tasks, roles
 * and attachments, reassigning tasks, building and filling task groups, importing groups from MPP
 * files, starting processes, handling observers, and counting or querying tasks. Several methods
 * come as overloads in which the shorter form drops trailing flags.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.AbstractTask;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public interface TaskmanService {
    String NAME = "taskman_TaskmanService";

    AssignmentInfo getAssignmentInfo(Task task);
    
    Task createFromPattern(AbstractTask pattern);

    Task cloneTask(AbstractTask task);
    /**
     * Each longer overload adds one boolean to the previous one, and the last overload adds
     * includeRelations.
     */
    Task cloneTask(AbstractTask task, boolean sendOnClone, boolean modifyAttachments);
    Task cloneTask(AbstractTask task, boolean sendOnClone, boolean modifyAttachments, boolean includeRelations);
    void cloneTaskRoles(AbstractTask src, AbstractTask dst);
    TaskPattern createTaskPattern(AbstractTask task);

    List<User> getCurrentTaskActors(Task task);
    /**
     * The excludeRefused flag decides whether users who refused the task are left out. The
     * one-argument form omits the flag.
     */
    List<User> getCurrentTaskActors(Task task, boolean excludeRefused);
    Proc getDefaultProc();
    boolean isUserRefusedFromTask(Task task, User user);
    void reassignTaskByInitiator(Task task, Assignment assignment, User userToReassignFrom, User userToAssignTo, String reassignTaskByInitiatorComment);
    
    void reassignTaskByDepartmentChief(Task task, Assignment assignment, User userToReassignFrom, User userToAssignTo, String reassignTaskByDepartmentChiefComment);
    TaskGroup createTaskGroupWithTasks(Task mainTask, List<CardRole> cardRoles);
    
    boolean isSelfAssignedTask(Task task, User userIncludeGroup);
    TaskGroup cloneTaskGroup(TaskGroup taskGroup, boolean extended);
    /**
     * Takes a source group and a target cloneTaskGroup, with the allTasks and withoutId flags, and
     * returns a TaskGroup.
     */
    TaskGroup fillTaskGroup(TaskGroup cloneTaskGroup, TaskGroup group, boolean allTasks, boolean withoutId);

    Long countAssignedAndWipTasks(User user);
    
    void changeStartTaskType(Task task, StartTaskType startType);

    boolean isSameTaskTypeExist(TaskType sourceTaskType);

    /**
     * Reads an MPP file into a task group with the given name, using a map from String keys to
     * users. getMPPResourceNames lists the resource names found in such a file.
     */
    TaskGroup readTaskGroupFromMPPFile(File file, String groupName, Map<String, User> resourceByUser);

    List<String> getMPPResourceNames(File file);

    /**
     * These three methods give counts per database id: tasks, task patterns, and both together.
     */
    Long getTasksCount(UUID databaseId);

    Long getTasksPatternsCount(UUID databaseId);

    Long getTasksAndPatternsCount(UUID databaseId);

    /**
     * Both overloads accept null for depends and processVariables. One starts from a task group
     * and the other from a meeting document.
     */
    void startTaskProcess(TaskGroup taskGroup, @Nullable Collection<Task> depends, @Nullable Map<String, Object> processVariables);

    void startTaskProcess(MeetingDoc meetingDoc, @Nullable Collection<Task> depends, @Nullable Map<String, Object> processVariables);

    /**
     * Takes the card attachments together with all their versions and a cloned task, and returns a
     * list of card attachments.
     */
    List<CardAttachment> cloneAttachmentsWithAllVersions(final List<CardAttachment> cardAttachments, Card clonedTask);

    void stopObserving(Task task, User user);

    void removeFromObservers(Task task, User user);

    Task createTask(TaskGroupTask task);

    boolean isFinishByInitiatorEnabled(Task task);

    List<Task> loadChildTasks(Task task);

    boolean hasDependencies(Task task);

    boolean isTaskHasUnfinishedSubTasks(Task task);
}
