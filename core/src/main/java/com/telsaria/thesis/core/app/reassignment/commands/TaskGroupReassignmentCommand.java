/*
 * Finds the task groups a user is involved in, builds reassignment infos listing the user's roles
 * in each, and on execution moves the chosen roles to a new user. loadData runs the query through
 * the inherited paging helper and stores the infos in the inherited reassignmentGroup.
 * getReassignmentEntityInfos fills the name, type, a placeholder number and the roles.
 * executeCommand hands off to reassignmentGroup, which edits the group and its task rows and
 * merges them through the inherited entity manager. Task groups expose no cards.
 */
package com.telsaria.thesis.core.app.reassignment.commands;

import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.EntityRole;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.ReassignmentGroup;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component(TaskGroupReassignmentCommand.NAME)
public class TaskGroupReassignmentCommand extends AbstractReassignmentCommand {

    protected static final String NAME = "task_group_reassignment_command";
    /**
     * Set while building infos and again from the old-user parameter before task rows are
     * reassigned; reassignmentGroup takes the old user as an argument instead of reading it.
     */
    protected User oldUser;
    /**
     * A group matches when the user is its chairman, secretary or initiator, or appears on a row
     * not yet turned into a task. The deleteTs check applies to every row condition: user,
     * controller, initiator and observer.
     */
    protected static final String TASK_GROUP_QUERY = "select distinct e " +
                                                            "from tm$TaskGroup e " +
                                                            "left join e.chairman c left join e.secretary s " +
                                                                    "left join e.initiator i " +
                                                                    "left join e.taskGroupTasks tgt " +
                                                            "where ((c.id = :userId" +
                                                                        " or s.id = :userId" +
                                                                        " or i.id = :userId)" +
                                                                    "        or " +
                                                                    "((tgt.deleteTs is null" +
                                                                            "            and (tgt.user.id = :userId" +
                                                                            "            or tgt.controller.id = :userId" +
                                                                            "            or tgt.initiator.id = :userId" +
                                                                            "            or tgt.observer.id = :userId))" +
                                                                    "        and tgt.task is null)) " +
                                                            "and e.template = false " +
                                                            "order by e.createTs desc";

    @PostConstruct
    protected void postInit() {
        // This type label is copied into each info by getReassignmentEntityInfos.
        type = "TaskGroup";
    }

    @Override
    public ReassignmentGroup loadData(User user, Integer firstResult) {
        // The parent call comes first and its return value is ignored; the inherited
        // reassignmentGroup field then receives the infos and is what this method returns.
        super.loadData(user, firstResult);
        List<BaseUuidEntity> taskGroups = getEntityForQuery(user, TASK_GROUP_QUERY, firstResult);
        reassignmentGroup.setInfos(generateInfo(user, taskGroups));
        return reassignmentGroup;
    }

    @Override
    protected List<ReassignmentEntityInfo> getReassignmentEntityInfos(User user, BaseUuidEntity entity) {
        this.oldUser = user;
        List<ReassignmentEntityInfo> infos = super.getReassignmentEntityInfos(user, entity);
        // Each info from the parent gets the group's name, the type and the none message as its
        // number, since task groups carry no number here.
        for (ReassignmentEntityInfo info : infos) {
            TaskGroup taskGroup = (TaskGroup) entity;
            info.setName(taskGroup.getName());
            info.setType(type);
            info.setNumber(getNoneMessage());
            // setRoles adds to the info's existing role set; byCardRole becomes true only when
            // that set ends up non-empty, so a user who is only an observer on one taskless row
            // still yields one role and true.
            info = setRoles(info, user, taskGroup);
            info.setByCardRole(CollectionUtils.isNotEmpty(info.getRoles()));
        }
        return infos;
    }


    /**
     * Task groups offer no cards to an info; the list is empty and immutable.
     */
    @Override
    protected List<Card> getInfoCard(ReassignmentEntityInfo info) {
        return Collections.emptyList();
    }

    @Override
    public void cancelProcess(ReassignmentEntityInfo info, User user) {

    }

    /**
     * Adds one role entry per matching position: initiator, chairman and secretary of the group,
     * then executor, initiator, controller and observer on each row with no task yet, mirroring
     * TASK_GROUP_QUERY. A null user leaves the info unchanged. Roles are labelled by localized
     * message, so reassignmentGroup must compare against the same messages.
     */
    protected ReassignmentEntityInfo setRoles(ReassignmentEntityInfo info, User user, TaskGroup taskGroup) {
        // The set comes from the info and is changed in place, so it must not be null; the same
        // set is stored back at the end.
        Set<EntityRole> roles = info.getRoles();
        if (user == null)
            return info;
        if (user.equals(taskGroup.getInitiator())) {
            addRole(roles, createEntityRole(getMessage("taskGroupInitiator"), info.getEntity()));
        }
        if (user.equals(taskGroup.getChairman())) {
            addRole(roles, createEntityRole(getMessage("taskGroupChairman"), info.getEntity()));
        }
        if (user.equals(taskGroup.getSecretary())) {
            addRole(roles, createEntityRole(getMessage("taskGroupSecretary"), info.getEntity()));
        }
        // A null row list is treated as having no rows.
        if (taskGroup.getTaskGroupTasks() != null) {
            for (TaskGroupTask tgt : taskGroup.getTaskGroupTasks()) {
                // Only rows without a task count; rows linked to a task are handled by
                // reassignmentTaskGroup in TaskReassignmentCommand.
                if (tgt.getTask() == null) {
                    if (user.equals(tgt.getUser())) {
                        addRole(roles, createEntityRole(getMessage("taskGroupTaskExecutor"), info.getEntity()));
                    }
                    if (user.equals(tgt.getInitiator())) {
                        addRole(roles, createEntityRole(getMessage("taskGroupTaskInitiator"), info.getEntity()));
                    }
                    if (user.equals(tgt.getController())) {
                        addRole(roles, createEntityRole(getMessage("taskGroupTaskController"), info.getEntity()));
                    }
                    if (user.equals(tgt.getObserver())) {
                        addRole(roles, createEntityRole(getMessage("taskGroupTaskObserver"), info.getEntity()));
                    }
                }
            }
        }
        info.setRoles(roles);
        return info;
    }

    /**
     * Builds a role entry labelled with the localized name and pointing at the info's entity;
     * nothing is persisted.
     */
    public EntityRole createEntityRole(String roleName, BaseUuidEntity entity) {
        EntityRole entityRole = new EntityRole();
        entityRole.setRoleName(roleName);
        entityRole.setEntity(entity);
        return entityRole;
    }

    /**
     * Adds the role unless the set already contains an equal one, as judged by EntityRole's
     * equals.
     */
    public void addRole(Set<EntityRole> roles, EntityRole role) {
        if (!roles.contains(role)) {
            roles.add(role);
        }
    }

    @Override
    protected void executeCommand(ReassignmentEntityInfo info, User userEntity, User oldUser) {
        // The users are kept on the instance too; the setters below get them as arguments.
        this.newUser = userEntity;
        this.oldUser = oldUser;
        reassignmentGroup(info, userEntity, oldUser);
    }

    /**
     * Group-level fields are changed only for the roles listed in the info. Task rows are compared
     * with oldUser, so every unlinked row of the old user is moved whatever role was chosen, and
     * the row loop runs again for each listed role. The users come as arguments, not from the
     * fields, as another call on this shared bean may set those meanwhile.
     */
    protected void reassignmentGroup(ReassignmentEntityInfo info, User newUser, User oldUser) {
        // The info's entity must be a TaskGroup, or the cast fails.
        TaskGroup taskGroup = (TaskGroup) info.getEntity();

        // Example: with Chairman and Executor listed, the first pass sets the chairman to the new
        // user and moves every taskless row field equal to oldUser. The second pass finds no such
        // fields left and only merges the rows again.
        for (EntityRole entityRole : info.getRoles()) {
            String roleName = entityRole.getRoleName();
            // Role names are matched against the same localized messages setRoles used, so both
            // must resolve identically at build time and at execute time.
            if (roleName.equals(getMessage("taskGroupInitiator"))) {
                taskGroup.setInitiator(newUser);
            }
            if (roleName.equals(getMessage("taskGroupChairman"))) {
                taskGroup.setChairman(newUser);
            }
            if (roleName.equals(getMessage("taskGroupSecretary"))) {
                taskGroup.setSecretary(newUser);
            }
            if (taskGroup.getTaskGroupTasks() != null) {
                for (TaskGroupTask tgt : taskGroup.getTaskGroupTasks()) {
                    // Only rows not yet linked to a task are edited, matching setRoles and the
                    // query.
                    if (tgt.getTask() == null) {
                        if (oldUser.equals(tgt.getUser())) {
                            tgt.setUser(newUser);
                        }
                        if (oldUser.equals(tgt.getInitiator())) {
                            tgt.setInitiator(newUser);
                        }
                        if (oldUser.equals(tgt.getController())) {
                            tgt.setController(newUser);
                        }
                        if (oldUser.equals(tgt.getObserver())) {
                            tgt.setObserver(newUser);
                        }
                        // Each taskless row is merged whether or not a field changed.
                        em.merge(tgt);
                    }
                }
            }
        }
        // The group is merged once after all roles, even when the role set is empty.
        em.merge(taskGroup);
    }


    @Override
    public String getCaption() {
        // The caption is read from the localized messages.
        return getMessage("task_group_reassignment_command.caption");
    }

    @Override
    public List<String> getQueryList() {
        // The single query this command reports is the one loadData runs.
        return Collections.singletonList(TASK_GROUP_QUERY);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
