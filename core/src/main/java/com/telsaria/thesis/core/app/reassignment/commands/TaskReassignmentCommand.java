/*
 * Lists the open tasks in which a user holds a role and describes each as a reassignment info. On
 * execution it moves the executor and initiator from the old user to the new one, then rewrites
 * the linked rows of the task's group. executeCommand calls the parent first, edits the task,
 * handles the group and merges the task last.
 */
package com.telsaria.thesis.core.app.reassignment.commands;

import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.ReassignmentGroup;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(TaskReassignmentCommand.NAME)
public class TaskReassignmentCommand extends AbstractReassignmentCommand {
    protected static final String NAME = "task_reassignment_command";
    /**
     * Holds the task of the latest executeCommand call; as instance state of a singleton Spring
     * bean it is replaced on each call.
     */
    protected Task task;
    /**
     * The subquery keeps tasks that are not deleted, whose state is none of the four listed
     * strings, and where the user holds a role; the outer select returns each once, newest first.
     * States are compared as whole strings, commas included.
     */
    protected static final String TASK_QUERY = "select distinct e " +
                                                        "from tm$Task e " +
                                                        "where e.id in (select distinct t.id " +
                                                                        "from tm$Task t left join t.roles r" +
                                                                            "     where t.deleteTs is null" +
                                                                            "     and t.state not in (',Finished,'," +
                                                                                                " ',Canceled,'," +
                                                                                                " ',FinishedByInitiator,'," +
                                                                                                " ',New,')" +
                                                                            "     and r.user.id = :userId" +
                                                                        ") " +
                                                        "order by e.createTs desc";

    @PostConstruct
    protected void postInit() {
        type = "Task";
    }

    @Override
    public void executeCommand(ReassignmentEntityInfo info, User userEntity, User oldUser) {
        // The parent runs before any field here is touched; executor and initiator are then
        // compared with oldUser and set to the inherited newUser field, not to userEntity.
        super.executeCommand(info, userEntity, oldUser);
        task = (Task) info.getEntity();
        if (oldUser.equals(task.getExecutor())) {
            task.setExecutor(newUser);
        }
        if (oldUser.equals(task.getInitiator())) {
            task.setInitiator(newUser);
        }
        // Group rows are handled before the task itself is merged.
        reassignmentTaskGroup(info, (Card) info.getEntity());
        em.merge(task);
    }

    /**
     * Nothing happens when getTaskGroup returns null or the group's row list is null. Every row of
     * the group that is linked to a task goes through reassignmentTaskGroupTask and is merged, not
     * only the row of this task. Rows without a task are left to TaskGroupReassignmentCommand.
     */
    protected void reassignmentTaskGroup(ReassignmentEntityInfo info, Card card) {
        Task task = (Task) card;
        TaskGroup taskGroup = getTaskGroup(task);
        if (taskGroup != null) {
            List<TaskGroupTask> taskGroupTasks = taskGroup.getTaskGroupTasks();
            if (taskGroupTasks != null) {
                for (TaskGroupTask taskGroupTask : taskGroupTasks) {
                    if (taskGroupTask.getTask() != null) {
                        taskGroupTask = reassignmentTaskGroupTask(taskGroupTask, info);
                        em.merge(taskGroupTask);
                    }
                }
            }
        }
    }

    @Override
    public ReassignmentGroup loadData(User user, Integer firstResult) {
        // As in the task group command, the parent's return value is ignored and the inherited
        // reassignmentGroup is filled and returned.
        super.loadData(user, firstResult);
        List<BaseUuidEntity> cards = getEntityForQuery(user, TASK_QUERY, firstResult);
        reassignmentGroup.setInfos(generateInfo(user, cards));
        return reassignmentGroup;
    }

    @Override
    public String getCaption() {
        return getMessage("task_reassignment_command.caption");
    }

    @Override
    public List<String> getQueryList() {
        return Collections.singletonList(TASK_QUERY);
    }

    @Override
    protected List<ReassignmentEntityInfo> getReassignmentEntityInfos(User user, BaseUuidEntity entity) {
        List<ReassignmentEntityInfo> infos = super.getReassignmentEntityInfos(user, entity);
        for (ReassignmentEntityInfo info : infos) {
            Task task = (Task) entity;
            info.setName(task.getDescription());
            info.setType(type);
            // StringUtils.isNotBlank treats null, empty and whitespace-only numbers alike, so all
            // of them show the none message.
            info.setNumber(StringUtils.isNotBlank(task.getNum()) ? task.getNum() : getNoneMessage());
        }
        return infos;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
