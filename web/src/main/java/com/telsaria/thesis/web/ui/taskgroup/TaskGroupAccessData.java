/*
 * Decides, as a prototype bean built from screen parameters, whether the current or substituted
 * user may create tasks in the TaskGroup passed under "ITEM". A saved group whose subCreator is
 * not loaded is first reloaded with the "edit" view. For templates, a new group is always allowed,
 * and a saved one only for an administrator or its sub-creator. For other groups an administrator
 * is allowed, and anyone else needs CREATE permission on Task and must be the sub-creator or the
 * initiator, a group with no sub-creator counting as matching.
 */
package com.telsaria.thesis.web.ui.taskgroup;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.gui.components.AbstractAccessData;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(TaskGroupAccessData.NAME)
@Scope("prototype")
public class TaskGroupAccessData extends AbstractAccessData {

    public static final String NAME = "thesis_TaskGroupAccessData";

    protected TaskGroup taskGroup;

    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Security security;
    @Inject
    protected Metadata metadata;
    @Inject
    protected DataService dataService;

    public TaskGroupAccessData(Map<String, Object> params) {
        super(params);
        // A missing or null "ITEM" leaves taskGroup null, and isCurrentUserCreateTask then returns
        // false.
        taskGroup = (TaskGroup) params.get("ITEM");
    }

    public boolean isCurrentUserCreateTask() {
        if (taskGroup == null)
            return false;

        // If subCreator is not loaded in the current view, a saved group is reloaded with the
        // "edit" view before the creator checks run.
        if (!PersistenceHelper.isNew(taskGroup)
                && TsPersistenceHelper.getIfAccessible(taskGroup, "subCreator") == null) {
            LoadContext<TaskGroup> context = new LoadContext<>(TaskGroup.class);
            context.setId(taskGroup.getId());
            context.setView("edit");
            // Replaces the field with the reloaded instance, so later calls see the loaded
            // sub-creator without reloading again.
            taskGroup = dataService.load(context);
        }

        if (getTemplate()) {
            if (PersistenceHelper.isNew(taskGroup))
                return true;

            User creator = taskGroup.getSubCreator();
            User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();

            // A template with no sub-creator compares the user with null, which is false, so only
            // an administrator passes.
            return userSessionTools.isCurrentUserAdministrator() || user.equals(creator);
        } else {
            if (userSessionTools.isCurrentUserAdministrator())
                return true;

            MetaClass metaClass = metadata.getSession().getClass(Task.class);

            // Starts as true, so a group with no sub-creator leaves the decision to the Task
            // CREATE permission alone.
            boolean isCreator = true;
            User creator = taskGroup.getSubCreator();
            if (creator != null) {
                User current = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
                User initiator = taskGroup.getInitiator();
                isCreator = creator.equals(current) || ((initiator != null) && current.equals(initiator));
            }

            return security.isEntityOpPermitted(metaClass, EntityOp.CREATE) && isCreator;
        }
    }

    public boolean getTemplate() {
        // A null template flag counts as false; taskGroup must not be null here.
        return BooleanUtils.isTrue(taskGroup.getTemplate());
    }
}
