/*
 * Task entity stored in TM_TASK, joined to its parent card row through CARD_ID and told apart from
 * other cards by discriminator value 20. It holds the executor, initiator, labour hours, a link to
 * a primary task with its dependent tasks, a schedule task and a project. Each persistent setter
 * keeps the old value and calls propertyChanged only when InstanceUtils reports a real difference.
 * Display text is built from the number, task name and localized state, and executors come either
 * from the single executor field or from card roles carrying the executor code.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.schedule.ScheduleTask;
import com.telsaria.thesis.core.global.CardUserMessageHelper;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.CardRole;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * Entity class for representing tasks.
 */
@PrimaryKeyJoinColumn(name = "CARD_ID", referencedColumnName = "ID")
@Listeners({"thesis_BelongOrganizationEntityListener", "thesis_TaskEntityListener"})
@Entity(name = "tm$Task")
@Table(name = "TM_TASK")
@DiscriminatorValue("20")
@NamePattern("%s|description")
@EnableRestore
@TrackEditScreenHistory
public class Task extends AbstractTask implements BelongOrganization, HasProject, HasDetailedDescription, HasPriority {

    private static final long serialVersionUID = -4744655750586043224L;

    // Role code for administrators; unlike the task role codes below, it has no numeric prefix.
    public static final String ADMINISTRATOR_ROLE = "Administrators";

    // Card role codes for task participants; getExecutors and hasSeveralExecutors match roles
    // against EXECUTOR_ROLE by exact string equality.
    public static final String INITIATOR_ROLE = "10-Initiator";
    public static final String EXECUTOR_ROLE = "20-Executor";
    public static final String CONTROLLER_ROLE = "30-Controller";
    public static final String OBSERVER_ROLE = "90-Observer";

    // Security role names, kept apart from the card role codes above.
    public static final String INITIATOR_SEC_ROLE = "task_initiator";
    public static final String EXECUTOR_SEC_ROLE = "task_executor";
    public static final String CONTROLLER_SEC_ROLE = "task_controller";
    public static final String OBSERVER_SEC_ROLE = "task_observer";

    // One-letter codes telling a close-to-overdue notification from an overdue one.
    public static final String CLOSE_TO_OVERDUE_NOTIFICATION_TYPE = "C";
    public static final String OVERDUE_NOTIFICATION_TYPE = "O";

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EXECUTOR_ID")
    protected User executor;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INITIATOR_ID")
    protected User initiator;

    @Column(name = "LABOUR_HOUR")
    protected BigDecimal labourHour;

    // Owning side of the task hierarchy: the PRIMARY_TASK_ID column lives on the dependent task.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRIMARY_TASK_ID")
    protected Task primaryTask;

    // Not persisted and true by default, so every loaded or new instance starts with true.
    @Transient
    protected Boolean updatePrimaryTaskFromTemplate = true;

    // Inverse side mapped by primaryTask, so a task joins this set only when its own primaryTask
    // is set; adding it here alone writes no column.
    @Composition
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "primaryTask")
    protected Set<Task> dependentTasks;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SCHEDULE_TASK_ID")
    protected ScheduleTask scheduleTask;

    // DENY makes deleting a Project refused while tasks still point to it.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROJECT_ID")
    @OnDeleteInverse(DeletePolicy.DENY)
    protected Project project;

    // Not persisted; filled only through setExecutorsForString and read by getExecutorsString.
    @Transient
    @MetaProperty
    protected List<User> executorsForString;

    // Built as localized class name, then " [num]", " - name" and " [state]", each added only when
    // non-blank. For example, with num T-7, name Fix and withState false, the result is the
    // localized name followed by " [T-7] - Fix".
    @Override
    public String getDetailedDescription(Locale locale, boolean withState,
                                         boolean includeFullDescription) {
        String locState = getLocState(locale);
        Messages messages = AppBeans.get(Messages.class);
        // The message key is the runtime class's simple name, so a subclass is looked up under its
        // own name.
        String res = messages.getMessage(getClass(), getClass().getSimpleName(), locale) +
                (StringUtils.isNotBlank(getNum()) ? " [" + getNum() + "]" : "") +
                (StringUtils.isNotBlank(getTaskName()) ? " - " + getTaskName() : "") +
                (withState && StringUtils.isNotBlank(locState) ? " [" + locState + "]" : "");
        if (includeFullDescription && StringUtils.isNotEmpty(getFullDescr())) {
            int resLength = res.length();
            // the whole description is kept within 100 characters
            int freeSpace = MAX_SUBJECT_LENGTH - resLength;
            // When too little room is left, the full description is dropped entirely instead of
            // being squeezed in.
            if (freeSpace < MIN_SHORT_INFO_LENGTH) {
                return res;
            } else {
                // Line breaks become spaces, and abbreviate cuts the text to at most freeSpace
                // characters, ending with "..." when it is cut; " - [" and "]" are added around
                // it.
                res += " - [" + StringUtils.abbreviate(StringUtils.replace(getFullDescr(), "\n", " "), freeSpace) + "]";
            }
        }
        return res;
    }

    // Unlike getDetailedDescription, omits the class name and always includes the state. The
    // result starts with a space when any part is present, and is empty when num, name and state
    // are all blank. For example, num T-7, name Fix and state Done give " [T-7] Fix [Done]".
    public String getShortDetailedDescription(Locale locale) {
        String locState = getLocState(locale);
        return (StringUtils.isNotBlank(getNum()) ? " [" + getNum() + "]" : "") +
                (StringUtils.isNotBlank(getTaskName()) ? " " + getTaskName() : "") +
                (StringUtils.isNotBlank(locState) ? " [" + locState + "]" : "");
    }

    // Counts role entries, not distinct users, so the same user holding two executor roles also
    // yields true; zero or one role gives false.
    public boolean hasSeveralExecutors() {
        int executorCnt = 0;
        for (CardRole cardRole : getRoles()) {
            if (EXECUTOR_ROLE.equals(cardRole.getCode())) {
                ++executorCnt;
            }
        }
        return executorCnt > 1;
    }

    public ScheduleTask getScheduleTask() {
        return scheduleTask;
    }

    // The notify-on-change pattern used by every persistent setter here: store the new value, then
    // fire propertyChanged only if it differs from the old one.
    public void setScheduleTask(ScheduleTask scheduleTask) {
        ScheduleTask oldValue = this.scheduleTask;
        this.scheduleTask = scheduleTask;
        ScheduleTask newValue = this.scheduleTask;

        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            this.propertyChanged("scheduleTask", oldValue, newValue);
        }
    }

    public Task getPrimaryTask() {
        return primaryTask;
    }

    public void setPrimaryTask(Task primaryTask) {
        Task oldValue = this.primaryTask;
        this.primaryTask = primaryTask;
        Task newValue = this.primaryTask;

        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            this.propertyChanged("primaryTask", oldValue, newValue);
        }
    }

    public Set<Task> getDependentTasks() {
        return dependentTasks;
    }

    // Replaces the whole set; the raw Set locals carry the old and new values to propertyChanged.
    public void setDependentTasks(Set<Task> dependentTasks) {
        Set oldValue = this.dependentTasks;
        this.dependentTasks = dependentTasks;
        Set newValue = this.dependentTasks;

        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            this.propertyChanged("dependentTasks", oldValue, newValue);
        }
    }

    // True when the task's workflow state matches either of the two listed state names.
    public static boolean isFinished(Task task) {
        return WfUtils.isCardInStateList(task, "Finished", "FinishedByInitiator");
    }

    // The executor field wins when the helper returns it as non-null, giving a one-element list.
    // Otherwise every role with EXECUTOR_ROLE adds its user in role order, so one user can appear
    // twice. With neither available, the result is empty. The singleton and empty lists are
    // immutable; only the role-based list can be changed.
    public List<User> getExecutors() {
        if (TsPersistenceHelper.getIfAccessible(this, "executor") != null) {
            return Collections.singletonList(getExecutor());
        } else if (TsPersistenceHelper.getIfAccessible(this, "roles") != null) {
            List<User> users = new ArrayList<>();
            for (CardRole cr : getRoles()) {
                if (EXECUTOR_ROLE.equals(cr.getCode())) {
                    users.add(cr.getUser());
                }
            }
            return users;
        } else {
            return Collections.emptyList();
        }
    }

    @MetaProperty
    public String getExecutorsString() {
        return CardUserMessageHelper.getCommaSeparatedUsers(executorsForString);
    }

    public void setExecutorsForString(List<User> executors) {
        List oldValue = this.executorsForString;
        this.executorsForString = executors;
        List newValue = this.executorsForString;

        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            this.propertyChanged("executorsForString", oldValue, newValue);
        }
    }

    public List<User> getExecutorsForString() {
        return executorsForString;
    }

    public User getExecutor() {
        return executor;
    }

    public void setExecutor(User executor) {
        User oldValue = this.executor;
        this.executor = executor;
        User newValue = this.executor;

        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            this.propertyChanged("executor", oldValue, newValue);
        }
    }

    public User getInitiator() {
        return initiator;
    }

    public void setInitiator(User initiator) {
        User oldValue = this.initiator;
        this.initiator = initiator;
        User newValue = this.initiator;

        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            this.propertyChanged("initiator", oldValue, newValue);
        }
    }

    public BigDecimal getLabourHour() {
        return labourHour;
    }

    public void setLabourHour(BigDecimal labourHour) {
        BigDecimal oldValue = this.labourHour;
        this.labourHour = labourHour;
        BigDecimal newValue = this.labourHour;

        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            this.propertyChanged("labourHour", oldValue, newValue);
        }
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public void setProject(Project project) {
        Project oldValue = this.project;
        this.project = project;
        Project newValue = this.project;

        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            this.propertyChanged("project", oldValue, newValue);
        }
    }

    public Boolean isUpdatePrimaryTaskFromTemplate() {
        return updatePrimaryTaskFromTemplate;
    }

    // Unlike the persistent setters, this one fires no propertyChanged.
    public void setUpdatePrimaryTaskFromTemplate(Boolean updatePrimaryTaskFromTemplate) {
        this.updatePrimaryTaskFromTemplate = updatePrimaryTaskFromTemplate;
    }
}
