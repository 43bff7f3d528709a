/*
 * Serves schedule tasks: next-start-date calculation is delegated to the bean registered under
 * ScheduleTaskManagerAPI.NAME, and cloning builds a new task from a freshly loaded source. The
 * clone takes the description and the startIfFailed setting, then copies every action and trigger
 * through copyInstance, which transfers the writable non-standard properties reflectively, and
 * points each copy at the new task.
 */
package com.telsaria.thesis.core.schedule;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.schedule.ScheduleTaskService;
import com.telsaria.thesis.core.entity.schedule.ScheduleAction;
import com.telsaria.thesis.core.entity.schedule.ScheduleTask;
import com.telsaria.thesis.core.entity.schedule.ScheduleTrigger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("tm_ScheduleTaskService")
public class ScheduleTaskServiceBean implements ScheduleTaskService {

    @Inject
    protected Metadata metadata;

    @Inject
    protected Persistence persistence;

    /**
     * The manager is looked up on each call rather than injected.
     */
    public Date calculateTriggerNextStartDate(ScheduleTrigger trigger) {
        ScheduleTaskManagerAPI scheduleTaskManagerAPI = AppBeans.get(ScheduleTaskManagerAPI.NAME);
        return scheduleTaskManagerAPI.calculateTriggerNextStartDate(trigger);
    }

    public ScheduleTask cloneScheduleTask(ScheduleTask scheduleTask) {

        ScheduleTask newScheduleTask = metadata.create(ScheduleTask.class);
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The source is reloaded by id inside the transaction, so the caller's object supplies
            // only the id and the action and trigger collections are read from the loaded entity.
            scheduleTask = em.find(ScheduleTask.class, scheduleTask.getId());

            newScheduleTask.setDescription(scheduleTask.getDescription());
            newScheduleTask.setStartIfFailed(scheduleTask.getStartIfFailed());

            // An empty collection is not replaced, so the new task keeps whatever collection
            // metadata.create gave it.
            if (!scheduleTask.getScheduleActions().isEmpty()) {
                List<ScheduleAction> scheduleActions = new ArrayList<ScheduleAction>();
                for (ScheduleAction action : scheduleTask.getScheduleActions()) {
                    scheduleActions.add(copyScheduleActionInstance(action, newScheduleTask));
                }

                newScheduleTask.setScheduleActions(scheduleActions);
            }

            if (!scheduleTask.getScheduleTriggers().isEmpty()) {
                List<ScheduleTrigger> scheduleTriggers = new ArrayList<ScheduleTrigger>();
                for (ScheduleTrigger trigger : scheduleTask.getScheduleTriggers()) {
                    scheduleTriggers.add(copyScheduleTriggerInstance(trigger, newScheduleTask));
                }

                newScheduleTask.setScheduleTriggers(scheduleTriggers);
            }

            tx.commit();

        } finally {
            tx.end();
        }

        return newScheduleTask;
    }

    private ScheduleAction copyScheduleActionInstance(ScheduleAction scheduleAction, ScheduleTask newScheduleTask) {
        // Each action's type names its concrete entity, so the copy is built from that subclass's
        // metaclass and keeps subclass-only properties.
        MetaClass metaClass = metadata.getSession().getClass(scheduleAction.getType().getEntityName());
        ScheduleAction newAction = (ScheduleAction) copyInstance(metaClass, scheduleAction);

        newAction.setScheduleTask(newScheduleTask);
        return newAction;
    }

    private ScheduleTrigger copyScheduleTriggerInstance(ScheduleTrigger scheduleTrigger, ScheduleTask newScheduleTask) {
        // Triggers have no type lookup and are always copied as the ScheduleTrigger class itself.
        MetaClass metaClass = metadata.getSession().getClass(ScheduleTrigger.class);
        ScheduleTrigger newTrigger = (ScheduleTrigger) copyInstance(metaClass, scheduleTrigger);

        newTrigger.setScheduleTask(newScheduleTask);
        return newTrigger;
    }

    /**
     * Creates a new object of metaClass's Java class through its no-argument constructor and
     * copies values property by property from src.
     */
    public Instance copyInstance(MetaClass metaClass, Instance src) {
        Instance instance = null;
        MetaClass standardMetaClass = metadata.getSession().getClass(StandardEntity.class);

        if (standardMetaClass == null)
            throw new RuntimeException("Can't find meta class for entity " + StandardEntity.class);

        if (metaClass == null)
            throw new RuntimeException("Can't find meta class for entity " + src.getClass());

        Class clazz = metaClass.getJavaClass();
        try {
            Set<MetaProperty> metaProperties = new HashSet<MetaProperty>(metaClass.getProperties());
            // Removing the properties every StandardEntity has keeps the copy's own identity and
            // standard fields; e.g. a class with a description plus the standard fields copies
            // only description.
            metaProperties.removeAll(standardMetaClass.getProperties());

            instance = (Instance) clazz.newInstance();
            for (MetaProperty metaProperty : metaProperties) {
                Object value = src.getValue(metaProperty.getName());
                if (!metaProperty.isReadOnly()) {
                    // Values are assigned as they are, so referenced entities and collections are
                    // shared with the source, not copied.
                    instance.setValue(metaProperty.getName(), value);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing constructor or a failing setter, is rethrown as a
            // RuntimeException carrying the message.
            throw new RuntimeException("Can't instantiate class: " + e);
        }

        return instance;
    }

}
