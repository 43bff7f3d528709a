/*
 * Declares schedule operations: computing a trigger's next start date, cloning a schedule task,
 * and copying an entity instance described by its metaclass. NAME identifies the service.
 */
package com.telsaria.thesis.core.app.schedule;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.entity.schedule.ScheduleTask;
import com.telsaria.thesis.core.entity.schedule.ScheduleTrigger;

import java.util.Date;

public interface ScheduleTaskService {
    String NAME = "tm_ScheduleTaskService";

    Date calculateTriggerNextStartDate(ScheduleTrigger trigger);
    ScheduleTask cloneScheduleTask(ScheduleTask task);
    Instance copyInstance(MetaClass metaClass, Instance instance);
}
