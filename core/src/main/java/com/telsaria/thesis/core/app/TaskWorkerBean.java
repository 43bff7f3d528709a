/*
 * Implements server-side task operations on workflow cards. It numbers tasks, clones tasks into
 * new tasks or task patterns, splits a task with several executors into a task group, clones and
 * fills task groups, starts workflow processes, and answers role and assignment queries. Most
 * public methods open or join a transaction through persistence, reload the passed entity by id,
 * and build new entities through metadata before committing. Role logic keys on the card role
 * codes 10-Initiator, 20-Executor, 30-Controller and 90-Observer. Users are checked against
 * security roles such as task_initiator before they are copied or allowed to start a process.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.bali.util.Preconditions;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.UniqueNumbersAPI;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils;
import com.telsaria.cuba.core.entity.CategoryAttributeValue;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.EntityFetcher;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.thesis.core.app.copy.CardCopyAPI;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.AbstractTask;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.HasProject;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupAttachment;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.core.entity.TsCardRole;
import com.telsaria.thesis.core.enums.TaskGroupType;
import com.telsaria.thesis.core.exception.StartProcessException;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.core.sys.ThreadSensitive;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.app.WorkCalendarAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class TaskWorkerBean implements TaskWorker {

    /**
     * Name of the unique-number sequence that getNextTaskNum draws from, shared by every prefix.
     */
    protected static final String NUM_SEQ_NAME = "task_num";
    /**
     * Prefix used by the no-argument getNextTaskNum.
     */
    protected static final String NUM_PREFIX = "TM";
    /**
     * Minimum digit count of the numeric part; shorter sequence values are left-padded with zeros,
     * and longer ones are kept whole.
     */
    protected static final int NUM_LENGTH = 5;


    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected CopyCategoryAttributeAPI copyCategoryAttributeAPI;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected NumerationWorker numerationWorker;

    @Inject
    protected WorkCalendarAPI workCalendarAPI;

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected WfEngineAPI wfEngineAPI;

    @Inject
    protected Messages messages;

    @Inject
    protected SecurityTools securityTools;
    @Inject
    protected UniqueNumbersAPI uniqueNumbers;
    @Inject
    protected CardCopyAPI cardCopyAPI;
    @Inject
    protected CardWorker cardWorker;
    @Inject
    protected ViewRepository viewRepository;
    @Inject
    protected EntityFetcher entityFetcher;
    protected Configuration configuration;

    protected DefaultEntityConfig defaultEntityConfig;

    /**
     * The configuration setter also derives defaultEntityConfig once at injection, so the default
     * task type and priority used by the cloning code are read from that cached config object.
     */
    @Inject
    protected void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        defaultEntityConfig = configuration.getConfig(DefaultEntityConfig.class);
    }

    /**
     * Takes the next value of the task_num sequence inside its own transaction and formats it as
     * prefix, dash and padded number. For example, value 42 with prefix TM gives TM-00042, and
     * value 123456 gives TM-123456 because no padding applies.
     */
    @Override
    public String getNextTaskNum(String numPrefix) {
        String taskNum = "";
        Transaction tx = persistence.createTransaction();
        try {
            final Object value = uniqueNumbers.getNextNumber(NUM_SEQ_NAME);
            StringBuilder numberValue = new StringBuilder(value.toString());

            // Inserts zeros at the front until the string reaches NUM_LENGTH; for "42" the loop
            // runs for lengths 2, 3 and 4, giving "00042".
            for (int i = numberValue.length(); i < NUM_LENGTH; i++) {
                numberValue.insert(0, "0");
            }

            taskNum += numPrefix + "-" + numberValue;
            tx.commit();
        } finally {
            tx.end();
        }
        return taskNum;
    }

    @Override
    public String getNextTaskNum() {
        return getNextTaskNum(NUM_PREFIX);
    }

    @Override
    public Task cloneTask(AbstractTask srcTask) {
        return cloneTask(srcTask, true, true);
    }

    @Override
    public Task cloneTask(AbstractTask srcTask, boolean cloneAttachments, boolean cloneRoles) {
        return cloneTask(srcTask, cloneAttachments, cloneRoles, true);
    }

    /**
     * Builds an unsaved Task from any AbstractTask by reloading the source, copying fields, then
     * optionally roles and attachments. It runs under persistence.getTransaction() and returns the
     * new entity without persisting it, so the caller must persist it.
     */
    @Override
    public Task cloneTask(AbstractTask srcTask, boolean cloneAttachments, boolean cloneRoles, boolean assignNumber) {
        Task newTask = metadata.create(Task.class);
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Reloads by id so that lazy collections such as roles, attachments and projects can
            // be read within this transaction; the check below fails if the source no longer
            // exists.
            srcTask = em.find(AbstractTask.class, srcTask.getId());
            Preconditions.checkNotNullArgument(srcTask, "Source task not found after reload");

            copyTaskFields(srcTask, newTask, assignNumber);

            if (cloneRoles) {
                cloneTaskRoles(srcTask, newTask);
            }

            // Attachments are cloned with their whole version history through the card copy API,
            // and each copy is tied to the new task.
            if (cloneAttachments && srcTask.getAttachments() != null) {
                List<CardAttachment> newAttachments = cloneAttachmentsWithAllVersions(srcTask.getAttachments(), newTask);
                newTask.setAttachments(newAttachments);
            }
            // Must run after copyTaskFields, which hands the source's own projects collection to
            // the new task; this replaces it with a separate set.
            replaceIndirects(newTask);
            tx.commit();
        } finally {
            tx.end();
        }
        return newTask;
    }

    /**
     * Replaces the task's projects set and its process's roles list with new collections holding
     * the same elements, so later changes to one collection no longer alter the other. The process
     * itself is the same Proc instance the source uses, so the roles list is swapped on that
     * shared Proc.
     */
    private void replaceIndirects(AbstractTask task) {
        task.setProjects(new HashSet<>(task.getProjects()));
        task.getProc().setRoles(new ArrayList<>(task.getProc().getRoles()));
    }

    /**
     * Copies only the plain values of the source's dynamic attributes. Each key is passed through
     * encodeAttributeCode so that setValue treats it as a dynamic attribute. An empty or null
     * source map leaves the target untouched.
     */
    @Override
    public void cloneDynamicAttributes(AbstractTask srcTask, Task newTask) {
        Map<String, CategoryAttributeValue> attributes = srcTask.getDynamicAttributes();
        if (!MapUtils.isEmpty(attributes)) {
            if (newTask.getDynamicAttributes() == null) {
                newTask.setDynamicAttributes(new HashMap<String, CategoryAttributeValue>());
            }
            for (Map.Entry<String, CategoryAttributeValue> attribute : attributes.entrySet()) {
                newTask.setValue(
                        DynamicAttributesUtils.encodeAttributeCode(attribute.getKey()),
                        attribute.getValue().getValue()
                );
            }
        }
    }

    /**
     * Gives the new task copies of only those source roles that securityTools reports as
     * assignable. The roles list is always replaced, and it is empty when the source has no roles.
     */
    @Override
    public void cloneTaskRoles(AbstractTask srcTask, AbstractTask newTask) {
        Transaction tx = persistence.getTransaction();
        try {
            List<CardRole> newRoles = Lists.newArrayList();
            if (srcTask.getRoles() != null) {
                Collection<CardRole> assignableCardRoles = securityTools.getAssignable(srcTask.getRoles());
                for (CardRole srcRole : srcTask.getRoles()) {
                    // Loads each role with the card-edit view before the assignability check and
                    // copyFrom, which read its fields.
                    entityFetcher.fetch(srcRole, "card-edit");
                    if (assignableCardRoles.contains(srcRole)) {
                        TsCardRole role = metadata.create(TsCardRole.class);
                        // touch the process so it is loaded
                        srcRole.getProcRole().getProc();
                        role.setCard(newTask);
                        // copyFrom runs after setCard, and the source role is cast to TsCardRole,
                        // so the source roles are expected to be of that type.
                        role.copyFrom((TsCardRole) srcRole);
                        newRoles.add(role);
                    }
                }
            }
            newTask.setRoles(newRoles);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Copies the task-level fields into an unsaved Task. The task type falls back to the
     * configured default when the source has none. Type-driven fields are copied before the fixed
     * ones, so a fixed field set later wins over the same property copied by type. The number is
     * drawn after the other fields have been filled in.
     */
    protected void copyTaskFields(AbstractTask srcTask, Task newTask, boolean assignNumber) {
        newTask.setTaskName(srcTask.getTaskName());

        TaskType taskType = srcTask.getTaskType();
        if (taskType == null) {
            taskType = defaultEntityConfig.getTaskTypeDefault();
        }
        newTask.setTaskType(taskType);

        copyTaskFieldsFromTaskType(srcTask, newTask, taskType);

        if (srcTask instanceof HasProject) {
            newTask.setProject(((HasProject) srcTask).getProject());
        }
        newTask.setProc(srcTask.getProc());
        newTask.setCopyFrom(srcTask);
        newTask.setHidden(srcTask.getHidden());

        newTask.setLabourIntensity(srcTask.getLabourIntensity());

        Integer duration = srcTask.getDuration();
        newTask.setDuration(duration);
        newTask.setTimeUnit(srcTask.getTimeUnit());

        setFinishDateTimePlan(srcTask, newTask, duration);

        if (assignNumber) {
            // Skipped when assignNumber is false, which leaves num unset, for example when the
            // clone must not consume a sequence value.
            newTask.setNum(numerationWorker.getNextNumber(newTask));
        }

        newTask.setControlEnabled(srcTask.getControlEnabled());
        newTask.setProjects(srcTask.getProjects());
        newTask.setOrganization(srcTask.getOrganization());
        newTask.setStartTaskType(srcTask.getStartTaskType());
        // Run last so that it sees every reference set above.
        TsPersistenceHelper.cleanRemovedReferencesFromNewEntity(newTask);
    }

    /**
     * Copies each field the task type declares, but only if it is non-virtual, visible and an
     * actual metadata property of the source's class. A missing priority is replaced with the
     * configured default; for example, a type listing priority, with the source holding null,
     * gives the clone the default priority.
     */
    protected void copyTaskFieldsFromTaskType(AbstractTask srcTask, Task newTask, TaskType taskType) {
        List<FieldInfo> srcFields = taskType.getFields();
        Set<String> existingPropertyNames = getExistingPropertyNames(srcTask);
        for (FieldInfo srcField : srcFields) {
            String property = srcField.getName();
            if (!srcField.getVirtual() && srcField.getVisible() && existingPropertyNames.contains(property)) {
                Object value = srcTask.getValue(property);
                if ("priority".equals(property) && value == null) {
                    value = defaultEntityConfig.getPriorityDefault();
                }
                newTask.setValue(property, value);
            }
        }
    }

    /**
     * Collects the metadata property names of the entity's class, used to skip type fields that
     * the class cannot hold.
     */
    private Set<String> getExistingPropertyNames(Entity entity) {
        Collection<MetaProperty> properties = (metadata.getClassNN(entity.getClass())).getProperties();
        Set<String> existingProperties = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(properties)) {
            for (MetaProperty property : properties) {
                existingProperties.add(property.getName());
            }
        }
        return existingProperties;
    }

    /**
     * Keeps the source's planned finish if it has one. Otherwise, when a duration exists, the
     * finish is computed as now plus duration in the source's time unit on the work calendar. For
     * example, 3 with a day unit gives three calendar working days from the current timestamp.
     * With neither set, the field stays unset.
     */
    private void setFinishDateTimePlan(AbstractTask srcTask, Task newTask, Integer duration) {
        Date finishDateTimePlan = srcTask.getFinishDateTimePlan();
        if (finishDateTimePlan != null) {
            newTask.setFinishDateTimePlan(finishDateTimePlan);
        } else if (duration != null) {
            finishDateTimePlan = workCalendarAPI.addInterval(timeSource.currentTimestamp(), srcTask.getDuration(), srcTask.getTimeUnit());
            newTask.setFinishDateTimePlan(finishDateTimePlan);
        }
    }

    @Override
    public TaskPattern createTaskPattern(AbstractTask srcTask) {
        return createTaskPattern(srcTask, true, true);
    }

    /**
     * Builds an unsaved TaskPattern from a task in a fresh transaction. It copies descriptive and
     * behavioural fields, and optionally roles whose users still fit their process role and
     * top-level attachments only.
     */
    @Override
    public TaskPattern createTaskPattern(AbstractTask srcTask, boolean cloneAttachments, boolean cloneRoles) {
        TaskPattern newTaskPattern = metadata.create(TaskPattern.class);
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            srcTask = em.find(AbstractTask.class, srcTask.getId());

            newTaskPattern.setTaskName(srcTask.getTaskName());
            newTaskPattern.setFullDescr(srcTask.getFullDescr());
            newTaskPattern.setDescription(srcTask.getDescription());
            newTaskPattern.setStartTaskType(srcTask.getStartTaskType());

            newTaskPattern.setDuration(srcTask.getDuration());
            newTaskPattern.setTimeUnit(srcTask.getTimeUnit());
            newTaskPattern.setPriority(srcTask.getPriority());
            newTaskPattern.setTaskType(srcTask.getTaskType());
            newTaskPattern.setRefuseEnabled(srcTask.getRefuseEnabled());
            newTaskPattern.setParentCardAccess(srcTask.getParentCardAccess());
            newTaskPattern.setReassignEnabled(srcTask.getReassignEnabled());
            newTaskPattern.setConfirmRequired(srcTask.getConfirmRequired());
            newTaskPattern.setProjects(srcTask.getProjects());
            newTaskPattern.setParentCard(srcTask.getParentCard());
            newTaskPattern.setCopyFrom(srcTask);
            if (srcTask instanceof HasProject) {
                newTaskPattern.setProject(((HasProject) srcTask).getProject());
            }
            newTaskPattern.setProc(srcTask.getProc());
            // The global flag exists only on patterns, so it is copied only when the source is
            // itself a pattern.
            if (srcTask instanceof TaskPattern) {
                newTaskPattern.setGlobal(((TaskPattern) srcTask).getGlobal());
            }

            if (cloneRoles) {
                // An empty source roles list leaves the pattern's roles untouched instead of
                // setting an empty list.
                if (!srcTask.getRoles().isEmpty()) {
                    List<CardRole> newRoles = new ArrayList<>();
                    for (CardRole srcCardRole : srcTask.getRoles()) {
                        User user = srcCardRole.getUser();
                        boolean enabledRole = false;
                        Role role = srcCardRole.getProcRole().getRole();
                        // A role is kept when its process role has no security role. It is also
                        // kept when its user is active and holds that security role among their
                        // user roles. A required role with no user, or with an inactive user, is
                        // dropped.
                        if (user != null && user.getActive() && role != null) {
                            for (UserRole userRole : user.getUserRoles()) {
                                if (userRole.getRole().equals(role)) {
                                    enabledRole = true;
                                }
                            }
                        } else if (role == null) {
                            enabledRole = true;
                        }

                        if (enabledRole) {
                            CardRole clonedRole = cloneCardRole(srcCardRole);
                            clonedRole.setCard(newTaskPattern);
                            newRoles.add(clonedRole);
                        }
                    }
                    newTaskPattern.setRoles(newRoles);
                }
            }

            if (cloneAttachments) {
                List<CardAttachment> newAttachments = new ArrayList<>();
                if (srcTask.getAttachments() != null) {
                    for (CardAttachment cardAttachment : srcTask.getAttachments()) {
                        // Only attachments that are not a version of another attachment are
                        // copied, so each document is carried once at the version held in that
                        // entry.
                        if (cardAttachment.getVersionOf() == null) {
                            CardAttachment newAttachment = cloneAttachment(cardAttachment);
                            newAttachment.setCard(newTaskPattern);
                            newAttachments.add(newAttachment);
                        }
                    }
                    newTaskPattern.setAttachments(newAttachments);
                }
            }

            replaceIndirects(newTaskPattern);
            TsPersistenceHelper.cleanRemovedReferencesFromNewEntity(newTaskPattern);
            tx.commit();
        } finally {
            tx.end();
        }
        return newTaskPattern;
    }

    /**
     * Copies file, name, type, comment and version number. Creator, substituted creator and
     * creation time come from the current session and clock, not from the source.
     */
    protected CardAttachment cloneAttachment(CardAttachment srcAttachment) {
        CardAttachment newAttachment = metadata.create(CardAttachment.class);
        newAttachment.setFile(srcAttachment.getFile());
        newAttachment.setName(srcAttachment.getName());
        newAttachment.setAttachType(srcAttachment.getAttachType());
        newAttachment.setCreatedBy(userSessionSource.getUserSession().getCurrentOrSubstitutedUser().getLogin());
        newAttachment.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        newAttachment.setCreateTs(timeSource.currentTimestamp());
        newAttachment.setComment(srcAttachment.getComment());
        newAttachment.setVersionNum(srcAttachment.getVersionNum());
        return newAttachment;
    }

    /**
     * Builds a plain CardRole mirroring user, code, process role, notification flags and sort
     * order, without a card.
     */
    protected CardRole cloneCardRole(CardRole srcRole) {
        CardRole newRole = metadata.create(CardRole.class);
        newRole.setUser(srcRole.getUser());
        newRole.setCode(srcRole.getCode());
        // touch the process so it is loaded
        srcRole.getProcRole().getProc();
        newRole.setProcRole(srcRole.getProcRole());
        newRole.setNotifyByEmail(srcRole.getNotifyByEmail());
        newRole.setNotifyByCardInfo(srcRole.getNotifyByCardInfo());
        newRole.setSortOrder(srcRole.getSortOrder());
        return newRole;
    }

    @Override
    public TaskGroup createTaskGroupWithTasks(Task task, List<CardRole> taskRoles) {
        return createTaskGroupWithTasks(task, taskRoles, true);
    }

    /**
     * Splits a task whose role list has several executors into a task group. The first executor
     * stays on the source task, and every other executor gets a cloned task of their own.
     * Everything runs in one transaction, either new or obtained through getTransaction, and it
     * throws IllegalStateException when taskRoles is null or empty. For example, roles Initiator
     * A, Executor B, C, D and Observer E leave B on the source task. Clones are made for C and D,
     * each with roles Executor, A and E. The group ends with three group rows: C's clone, D's
     * clone, then the source.
     */
    @Override
    public TaskGroup createTaskGroupWithTasks(Task task, List<CardRole> taskRoles, boolean startNewTransaction) {
        TaskGroup taskGroup = metadata.create(TaskGroup.class);

        Transaction tx = startNewTransaction ? persistence.createTransaction() : persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            task = em.find(Task.class, task.getId());

            if (taskRoles != null && !taskRoles.isEmpty()) {
                ProcRole executorProcRole = null;
                // The executor process role is looked up on the reloaded process so that the new
                // executor card roles point at a managed ProcRole.
                Proc reloadedProc = em.find(Proc.class, task.getProc().getId());
                for (ProcRole pr : reloadedProc.getRoles()) {
                    if ("20-Executor".equals(pr.getCode())) {
                        executorProcRole = pr;
                        break;
                    }
                }
                CardRole initiatorCardRole = null;
                List<CardRole> nonExecutorRoles = new ArrayList<>();
                List<CardRole> executorRoles = new ArrayList<>();
                // Every non-executor role, the initiator included, goes to nonExecutorRoles for
                // copying onto each clone. If several initiator roles are passed, the last one
                // sets the group's initiator.
                for (CardRole cardRole : taskRoles) {
                    if ("10-Initiator".equals(cardRole.getCode())) {
                        initiatorCardRole = cardRole;
                    }
                    if ("20-Executor".equals(cardRole.getCode())) {
                        executorRoles.add(cardRole);
                    } else {
                        nonExecutorRoles.add(cardRole);
                    }
                }

                // The first executor in taskRoles order is dropped from the list, so it is not
                // cloned and its role is not removed from the source task below.
                executorRoles.remove(executorRoles.get(0));
                taskGroup.setInitiator(initiatorCardRole.getUser());

                taskGroup = fillTaskGroupFields(taskGroup, task);
                taskGroup.setTaskGroupType(TaskGroupType.TASK_GROUP);
                // The group is persisted before the group rows that point to it are created.
                em.persist(taskGroup);

                List<TaskGroupTask> newTaskGroupTasks = new ArrayList<>();

                // Read once from the source and given to every clone.
                final Map<String, Object> initialProcessVariables = task.getInitialProcessVariables();
                List<Task> newTasks = new ArrayList<>(executorRoles.size());
                for (CardRole executorRole : executorRoles) {
                    User executor = executorRole.getUser();
                    // The cloned roles from cloneTask are replaced further down by newCardRoles;
                    // the attachments cloned here are the ones persisted at the end of this loop.
                    Task newTask = cloneTask(task, true, true);
                    cloneDynamicAttributes(task, newTask);
                    newTasks.add(newTask);
                    newTask.setScheduleTask(task.getScheduleTask());
                    newTask.setCreator(userSessionSource.getUserSession().getUser());
                    newTask.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
                    newTask.setCreateDateTime(timeSource.currentTimestamp());
                    newTask.setInitialProcessVariables(initialProcessVariables);
                    newTask.setParentCardAccess(task.getParentCardAccess());
                    newTask.setPrimaryTask(task.getPrimaryTask());

                    em.persist(newTask);

                    List<CardRole> newCardRoles = new ArrayList<>();
                    // create new executor card role
                    CardRole newExecutorCardRole = metadata.create(CardRole.class);
                    newExecutorCardRole.setCard(newTask);
                    newExecutorCardRole.setUser(executor);
                    newExecutorCardRole.setProcRole(executorProcRole);
                    newExecutorCardRole.setCode(executorProcRole.getCode());
                    newExecutorCardRole.setNotifyByEmail(executorRole.getNotifyByEmail());
                    newExecutorCardRole.setNotifyByCardInfo(executorRole.getNotifyByCardInfo());
                    newCardRoles.add(newExecutorCardRole);
                    // copy other card roles from initial task
                    for (CardRole cr : nonExecutorRoles) {
                        CardRole newCardRole = metadata.create(CardRole.class);
                        newCardRole.setCard(newTask);
                        newCardRole.setUser(cr.getUser());
                        newCardRole.setProcRole(cr.getProcRole());
                        newCardRole.setCode(cr.getCode());
                        newCardRole.setNotifyByEmail(cr.getNotifyByEmail());
                        newCardRole.setNotifyByCardInfo(cr.getNotifyByCardInfo());

                        newCardRoles.add(newCardRole);
                    }

                    for (CardRole cr : newCardRoles) {
                        em.persist(cr);
                    }

                    newTask.setRoles(newCardRoles);
                    newTask.setParentCard(task.getParentCard());

                    TaskGroupTask taskGroupTask = createTaskGroupTaskBy(newTask);
                    taskGroupTask.setTaskGroup(taskGroup);
                    newTaskGroupTasks.add(taskGroupTask);

                    //copy attachments
                    if (newTask.getAttachments() != null) {
                        for (CardAttachment attachment : newTask.getAttachments()) {
                            em.persist(attachment);
                        }
                    }
                }
                // Category attributes are copied for all clones at once after the loop, when every
                // clone has been persisted.
                copyCategoryAttributeAPI.copyAttributes(task, newTasks);
                //copy attachments from source task
                if (task.getAttachments() != null) {
                    // The source task's attachments are also attached to the group itself as
                    // TaskGroupAttachment entries holding file, name and type.
                    for (CardAttachment attachment : task.getAttachments()) {
                        TaskGroupAttachment tgAttachment = (TaskGroupAttachment) fillAttachment(metadata.create(TaskGroupAttachment.class), attachment);
                        tgAttachment.setTaskGroup(taskGroup);
                        em.persist(tgAttachment);
                    }
                }

                // The source task's own group row is added last, so it follows the clones in the
                // group's list.
                TaskGroupTask taskGroupTask = createTaskGroupTaskBy(task);
                taskGroupTask.setTaskGroup(taskGroup);
                newTaskGroupTasks.add(taskGroupTask);

                for (TaskGroupTask tgt : newTaskGroupTasks) {
                    em.persist(tgt);
                }
                taskGroup.setTaskGroupTasks(newTaskGroupTasks);

                // The executors now served by clones are removed from the source task, both from
                // its loaded roles list and from the database. The removal goes through a reload
                // by id, and a role that is not found is skipped.
                for (CardRole cr : executorRoles) {
                    //remove executor card role from source task
                    if (task.getRoles() != null)
                        task.getRoles().remove(cr);
                    cr = em.find(cr.getClass(), cr.getId());
                    if (cr != null) {
                        em.remove(cr);
                    }
                }

                // Merging writes the source task's changed roles list back before commit.
                em.merge(task);
                tx.commit();
            } else {
                throw new IllegalStateException("Task must have filled roles");
            }
        } finally {
            tx.end();
        }
        return taskGroup;
    }

    /**
     * Builds a group row describing a task. The executor becomes the row's user. The initiator is
     * first taken from the task and then overridden by a 10-Initiator role if one exists.
     * Controller and observer come from roles, and the last matching role wins.
     */
    protected TaskGroupTask createTaskGroupTaskBy(Task task) {
        TaskGroupTask taskGroupTask = metadata.create(TaskGroupTask.class);
        taskGroupTask.setTask(task);

        taskGroupTask.setFullDescr(task.getFullDescr());
        taskGroupTask.setDescr(task.getTaskName());
        taskGroupTask.setPriority(task.getPriority());
        taskGroupTask.setTaskType(task.getTaskType());
        taskGroupTask.setUser(task.getExecutor());
        taskGroupTask.setInitiator(task.getInitiator());

        List<CardRole> cardRoles = task.getRoles();

        if (cardRoles != null && !cardRoles.isEmpty()) {
            for (CardRole cardRole : cardRoles) {
                String cardRoleCode = cardRole.getCode();
                if ("30-Controller".equals(cardRoleCode)) {
                    taskGroupTask.setController(cardRole.getUser());
                } else if ("90-Observer".equals(cardRoleCode)) {
                    taskGroupTask.setObserver(cardRole.getUser());
                } else if ("10-Initiator".equals(cardRoleCode)) {
                    taskGroupTask.setInitiator(cardRole.getUser());
                }
            }
        }
        // When the row has no project yet, it takes the first project the task's projects
        // collection yields.
        if (taskGroupTask.getProject() == null && CollectionUtils.isNotEmpty(task.getProjects())) {
            taskGroupTask.setProject(task.getProjects().iterator().next());
        }
        TsPersistenceHelper.cleanRemovedReferencesFromNewEntity(taskGroupTask);
        return taskGroupTask;
    }

    /**
     * Names the group after the task and records the session user and current-or-substituted user
     * as creators; a null parent card leaves the group's parent as it was.
     */
    protected TaskGroup fillTaskGroupFields(TaskGroup taskGroup, Task task) {
        taskGroup.setName(task.getTaskName());
        taskGroup.setCreator(AppBeans.get(UserSessionSource.class).getUserSession().getUser());
        taskGroup.setSubCreator(AppBeans.<UserSessionSource>get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser());
        if (task.getParentCard() != null) {
            taskGroup.setParentCard(task.getParentCard());
        }

        return taskGroup;
    }

    private Attachment fillAttachment(Attachment newAttachment, Attachment srcAttachment) {
        newAttachment.setFile(srcAttachment.getFile());
        newAttachment.setName(srcAttachment.getName());
        newAttachment.setAttachType(srcAttachment.getAttachType());
        return newAttachment;
    }

    /**
     * Finds the workflow process whose process key equals the taskman.jbpmProcessKey application
     * property, loaded with the edit view. If several match, the first result is returned.
     */
    @Override
    public Proc getDefaultProc() {
        // the process key is taken from the AppContext property
        return persistence.getTransaction().execute((Transaction.Callable<Proc>) em ->
                em.createQuery(
                        "select p from wf$Proc p" +
                                "    where p.jbpmProcessKey = ?1",
                        Proc.class)
                        .setParameter(1, AppContext.getProperty("taskman.jbpmProcessKey"))
                        .setViewName("edit")
                        .getFirstResult()
        );
    }

    /**
     * Returns the new group unchanged. As a protected method it can be overridden to copy further
     * fields after cloneTaskGroup has set the standard ones.
     */
    protected TaskGroup copyGroupTaskFields(TaskGroup newTaskGroup, TaskGroup srcTaskGroup) {
        return newTaskGroup;
    }

    /**
     * Builds an unsaved copy of a task group in a new transaction. It copies header fields,
     * participants and group rows, and optionally attachments, while dropping people who no longer
     * hold the needed role.
     */
    @Override
    public TaskGroup cloneTaskGroup(TaskGroup srcTaskGroup, boolean cloneAttachments) {
        TaskGroup newTaskGroup = metadata.create(TaskGroup.class);
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // Reloaded with the edit view so that participants, rows and attachments are available
            // while copying.
            srcTaskGroup = em.find(TaskGroup.class, srcTaskGroup.getId(),
                    metadata.getViewRepository().getView(TaskGroup.class, "edit"));

            newTaskGroup.setCreator(AppBeans.get(UserSessionSource.class).getUserSession().getUser());
            newTaskGroup.setSubCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());

            newTaskGroup.setName(srcTaskGroup.getName());
            // The initiator is carried over only while that user is active and still in the
            // task_initiator role; otherwise the copy has none.
            if (srcTaskGroup.getInitiator() != null && securityTools.isUserInRoleAndActive(srcTaskGroup.getInitiator(), "task_initiator")) {
                newTaskGroup.setInitiator(srcTaskGroup.getInitiator());
            }
            newTaskGroup.setParentCard(srcTaskGroup.getParentCard());
            newTaskGroup.setDateMeet(srcTaskGroup.getDateMeet());
            newTaskGroup.setNumber(srcTaskGroup.getNumber());
            newTaskGroup.setTheme(srcTaskGroup.getTheme());
            newTaskGroup.setGoal(srcTaskGroup.getGoal());
            newTaskGroup.setChairman(srcTaskGroup.getChairman());
            newTaskGroup.setSecretary(srcTaskGroup.getSecretary());
            newTaskGroup.setDiscussed(srcTaskGroup.getDiscussed());
            newTaskGroup.setTaskGroupType(srcTaskGroup.getTaskGroupType());
            newTaskGroup.setTextParticipants(srcTaskGroup.getTextParticipants());


            newTaskGroup = copyGroupTaskFields(newTaskGroup, srcTaskGroup);

            //copy participants
            final Set<User> participants = srcTaskGroup.getParticipants();
            // A null participants set on the source leaves the copy's participants unset;
            // otherwise a new set with the same users is made.
            if (participants != null) {
                newTaskGroup.setParticipants(new HashSet<>());
                for (User user : srcTaskGroup.getParticipants()) {
                    newTaskGroup.getParticipants().add(user);
                }
            }
            copyTaskGroupTasks(srcTaskGroup, newTaskGroup);

            //copy attachments
            if (cloneAttachments) {
                List<TaskGroupAttachment> newAttachments = new ArrayList<>();
                if (srcTaskGroup.getAttachments() != null) {
                    for (TaskGroupAttachment attachment : srcTaskGroup.getAttachments()) {
                        TaskGroupAttachment newAttachment = cloneTaskGroupAttachment(attachment);
                        newAttachment.setTaskGroup(newTaskGroup);
                        newAttachments.add(newAttachment);
                    }
                    newTaskGroup.setAttachments(newAttachments);
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
        return newTaskGroup;
    }

    /**
     * Starts the workflow for one persistent task inside the caller's transaction. It fails fast
     * when no transaction is active or the task cannot be reloaded. StartProcessException, with a
     * localized message, is thrown for a missing initiator, for an initiator not active in
     * task_initiator, for no executors, or for any executor not active in task_executor. The first
     * failing executor is named.
     */
    @Override
    public void startTaskProcess(Task task) throws StartProcessException {
        com.google.common.base.Preconditions.checkArgument(persistence.isInTransaction(), "Requires an active transaction");

        EntityManager em = persistence.getEntityManager();
        task = em.find(task.getClass(), task.getId(), metadata.getViewRepository().getView(Task.class, "edit"));
        Preconditions.checkNotNullArgument(task, "Requires a persistent task");

        User initiator = null;
        // Only the first 10-Initiator role is used.
        for (CardRole cardRole : task.getRoles()) {
            if ("10-Initiator".equals(cardRole.getCode())) {
                initiator = cardRole.getUser();
                break;
            }
        }

        if (initiator == null) {
            throw new StartProcessException(messages.getMessage(StartProcessException.class, "startProcessException.noInitiator"));
        }

        if (!securityTools.isUserInRoleAndActive(initiator, "task_initiator")) {
            // The message names the user by display name, falling back to the login when the name
            // is blank.
            String name = StringUtils.isNotBlank(initiator.getName()) ? initiator.getName() : initiator.getLogin();
            throw new StartProcessException(messages.formatMessage(StartProcessException.class, "startProcessException.initiator", name));
        }

        List<User> executors = new ArrayList<>();
        for (CardRole cardRole : task.getRoles()) {
            if ("20-Executor".equals(cardRole.getCode())) {
                executors.add(cardRole.getUser());
            }
        }

        if (executors.isEmpty()) {
            throw new StartProcessException(messages.getMessage(StartProcessException.class, "startProcessException.noExecutors"));
        } else {
            for (User executor : executors) {
                if (!securityTools.isUserInRoleAndActive(executor, "task_executor")) {
                    String name = StringUtils.isNotBlank(executor.getName()) ? executor.getName() : executor.getLogin();
                    throw new StartProcessException(messages.formatMessage(StartProcessException.class, "startProcessException.executor", name));
                }
            }
        }

        // A task with no process link gets one to the default process, persisted before the engine
        // starts, so startProcess sees a linked process.
        if (CollectionUtils.isEmpty(task.getProcs())) {
            CardProc cardProc = metadata.create(CardProc.class);
            cardProc.setCard(task);
            cardProc.setProc(getDefaultProc());
            em.persist(cardProc);
            task.setProcs(Collections.singletonList(cardProc));
        }

        wfEngineAPI.startProcess(task);
    }

    /**
     * Starts the process of every task in the group except the excluded ones, in one transaction.
     * The group's task list is stored as a thread-local on the notification parameter bean under
     * "tgTasks", and the group under "tg", before any process starts. Non-null initial variables
     * replace each started task's own.
     */
    @Override
    public void startTaskProcess(TaskGroup taskGroup, @Nullable Collection<Task> excludedTasks,
                                 @Nullable Map<String, Object> initialProcessVariables) {
        persistence.getTransaction()
                .execute(em -> {
                    List<Task> tgTasks = new ArrayList<>();
                    for (TaskGroupTask tgt : taskGroup.getTaskGroupTasks()) {
                        tgTasks.add(tgt.getTask());
                    }
                    ThreadSensitive.Distributor paramBuilder = AppBeans.get("thesis_NotificationParamBuilder");
                    paramBuilder.storeThreadLocal("tgTasks", tgTasks);
                    paramBuilder.storeThreadLocal("tg", taskGroup);

                    for (Task task : tgTasks) {
                        if (excludedTasks == null || !excludedTasks.contains(task)) {
                            if (initialProcessVariables != null) {
                                task.setInitialProcessVariables(initialProcessVariables);
                            }
                            wfEngineAPI.startProcess(task);
                        }
                    }
                });
    }

    /**
     * Gives the new group a cloned row for each source row. Rows that have both duration and time
     * unit get a fresh finish date computed from one shared current timestamp, so all rows start
     * from the same moment. Rows lacking either keep the source finish date copied by
     * cloneTaskGroupTask. A null source list leaves the target list untouched.
     */
    protected void copyTaskGroupTasks(TaskGroup srcTaskGroup, TaskGroup newTaskGroup) {
        List<TaskGroupTask> newTaskGroupTasks;
        newTaskGroupTasks = new ArrayList<>();
        Date currentDate = timeSource.currentTimestamp();
        if (srcTaskGroup.getTaskGroupTasks() != null) {
            for (TaskGroupTask srcTaskGroupTask : srcTaskGroup.getTaskGroupTasks()) {
                TaskGroupTask newTaskGroupTask = cloneTaskGroupTask(srcTaskGroupTask);
                newTaskGroupTask.setTaskGroup(newTaskGroup);
                newTaskGroupTasks.add(newTaskGroupTask);
                if (newTaskGroupTask.getTimeUnit() != null && newTaskGroupTask.getDuration() != null) {
                    final Date finishDateTimePlan =
                            workCalendarAPI.addInterval(
                                    currentDate,
                                    newTaskGroupTask.getDuration(),
                                    newTaskGroupTask.getTimeUnit());
                    newTaskGroupTask.setFinishDate(finishDateTimePlan);
                }
            }
            newTaskGroup.setTaskGroupTasks(newTaskGroupTasks);
        }
    }

    /**
     * Copies the listed properties by name, including the linked task and group;
     * copyTaskGroupTasks then points the group at the new one. Afterwards it clears each of
     * executor, initiator, controller and observer unless that user is active in the matching
     * security role, task_executor, task_initiator, task_controller or task_observer respectively.
     */
    protected TaskGroupTask cloneTaskGroupTask(TaskGroupTask srcTaskGroupTask) {
        TaskGroupTask newTaskGroupTask = metadata.create(TaskGroupTask.class);
        String[] fields = {"descr", "fullDescr", "controller", "finishDate", "priority", "project",
                "taskType", "user", "duration", "timeUnit", "initiator", "task", "taskGroup",
                "timeUnit", "observer"};

        for (String field : fields) {
            newTaskGroupTask.setValue(field, srcTaskGroupTask.getValue(field));
        }
        User executor = newTaskGroupTask.getUser();
        if (executor != null && !securityTools.isUserInRoleAndActive(executor, "task_executor")) {
            newTaskGroupTask.setUser(null);
        }

        User initiator = newTaskGroupTask.getInitiator();
        if (initiator != null && !securityTools.isUserInRoleAndActive(initiator, "task_initiator")) {
            newTaskGroupTask.setInitiator(null);
        }

        User controller = newTaskGroupTask.getController();
        if (controller != null && !securityTools.isUserInRoleAndActive(controller, "task_controller")) {
            newTaskGroupTask.setController(null);
        }

        User observer = newTaskGroupTask.getObserver();
        if (observer != null && !securityTools.isUserInRoleAndActive(observer, "task_observer")) {
            newTaskGroupTask.setObserver(null);
        }
        TsPersistenceHelper.cleanRemovedReferencesFromNewEntity(newTaskGroupTask);

        return newTaskGroupTask;
    }

    /**
     * Copies only file, name and type; creator and timestamps are not carried over.
     */
    private TaskGroupAttachment cloneTaskGroupAttachment(TaskGroupAttachment srcAttachment) {
        TaskGroupAttachment newAttachment = metadata.create(TaskGroupAttachment.class);
        newAttachment.setFile(srcAttachment.getFile());
        newAttachment.setName(srcAttachment.getName());
        newAttachment.setAttachType(srcAttachment.getAttachType());
        return newAttachment;
    }

    /**
     * Field names copied by fillTaskGroup, returned as a new mutable list on each call.
     */
    protected List<String> getCopyFields() {
        return new ArrayList<>(Arrays.asList("name", "dateMeet", "number",
                "theme", "goal", "chairman", "secretary", "discussed", "textParticipants"));
    }

    /**
     * Fills an existing group from a source group in a new transaction. With fillFields it copies
     * parent card, initiator, the getCopyFields properties and participants. Group rows are
     * appended in every case, and attachments only when cloneAttachments is set. The filled group
     * is returned, not persisted.
     */
    @Override
    public TaskGroup fillTaskGroup(TaskGroup newTaskGroup, TaskGroup srcTaskGroup,
                                   boolean fillFields, boolean cloneAttachments) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            srcTaskGroup = em.find(TaskGroup.class, srcTaskGroup.getId());

            List<String> fields = getCopyFields();
            if (fillFields) {
                //copy parent card
                copyParentCard(newTaskGroup, srcTaskGroup);

                //copy initiator
                copyInitiator(newTaskGroup, srcTaskGroup);

                //copy model attributes
                for (String field : fields) {
                    Object value = srcTaskGroup.getValue(field);
                    newTaskGroup.setValue(field, value);
                }

            }

            //copy participants
            copyParticipants(newTaskGroup, srcTaskGroup, fillFields);

            //copy parts
            copyTaskGroupTasks(srcTaskGroup, newTaskGroup);

            //copy attachments
            cloneAttachments(newTaskGroup, srcTaskGroup, cloneAttachments);
            tx.commit();
        } finally {
            tx.end();
        }
        return newTaskGroup;
    }

    /**
     * Appends the cloned attachments to any existing list instead of replacing it, so repeated
     * fills add duplicates of the file references.
     */
    protected void cloneAttachments(TaskGroup newTaskGroup, TaskGroup srcTaskGroup, boolean cloneAttachments) {
        if (cloneAttachments) {
            List<TaskGroupAttachment> newAttachments = new ArrayList<>();
            if (srcTaskGroup.getAttachments() != null) {
                for (TaskGroupAttachment attachment : srcTaskGroup.getAttachments()) {
                    TaskGroupAttachment newAttachment = cloneTaskGroupAttachment(attachment);
                    newAttachment.setTaskGroup(newTaskGroup);
                    newAttachments.add(newAttachment);
                }
                if (newTaskGroup.getAttachments() == null) {
                    newTaskGroup.setAttachments(newAttachments);
                } else {
                    newTaskGroup.getAttachments().addAll(newAttachments);
                }
            }
        }
    }

    /**
     * Copies participants only when fillFields is set and the new group has none yet, so
     * participants already chosen on the new group are kept.
     */
    protected void copyParticipants(TaskGroup newTaskGroup, TaskGroup srcTaskGroup, boolean fillFields) {
        final Set<User> participants = srcTaskGroup.getParticipants();
        if (fillFields) {
            if (participants != null && (newTaskGroup.getParticipants() == null
                    || newTaskGroup.getParticipants().isEmpty())) {
                newTaskGroup.setParticipants(new HashSet<>());
                for (User user : srcTaskGroup.getParticipants()) {
                    newTaskGroup.getParticipants().add(user);
                }
            }
        }
    }

    /**
     * Uses the source group's initiator. When it has none, the current or substituted user is used
     * if the current user is in task_initiator; otherwise the initiator becomes null.
     */
    protected void copyInitiator(TaskGroup newTaskGroup, TaskGroup srcTaskGroup) {
        User initiator = srcTaskGroup.getInitiator();
        if (initiator == null && userSessionTools.isCurrentUserInRole("task_initiator")) {
            initiator = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        }
        newTaskGroup.setInitiator(initiator);
    }

    /**
     * Copies the source's parent card unless that card is itself the task of one of the new
     * group's rows, which would make the group its own parent. Comparison is null-safe.
     */
    protected void copyParentCard(TaskGroup newTaskGroup, TaskGroup srcTaskGroup) {
        final Card parentCard = srcTaskGroup.getParentCard();

        boolean foundTask = false;
        if (newTaskGroup.getTaskGroupTasks() != null) {
            for (TaskGroupTask tgt : newTaskGroup.getTaskGroupTasks()) {
                if (tgt.getTask() != null) {
                    if (ObjectUtils.equals(tgt.getTask(), parentCard)) {
                        foundTask = true;
                    }
                }
            }
        }

        if (!foundTask) {
            newTaskGroup.setParentCard(parentCard);
        }
    }

    /**
     * True only when the user holds the task's initiator and executor roles, the task has exactly
     * one executor role, and the controller role is either absent or without a user. With several
     * controller roles, the last one read decides. Roles are queried fresh and soft-deleted ones
     * are skipped.
     */
    @Override
    public boolean isSelfAssignedTask(Task task, User user) {
        boolean isInitiator = false;
        boolean isExecutor = false;
        boolean emptyController = true;
        int executorsCount = 0;

        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            List<CardRole> result = em.createQuery(
                    "select cr from wf$CardRole cr" +
                            "    where cr.card.id = ?1" +
                            "    and cr.deleteTs is null", CardRole.class)
                    .setParameter(1, task.getId())
                    .getResultList();

            for (CardRole cardRole : result) {
                String cardRoleCode = cardRole.getCode();
                User cardRoleUser = cardRole.getUser();

                // The else-if chain means one role counts for only one flag, but the executor
                // count below is taken for every executor role regardless.
                if ("10-Initiator".equals(cardRoleCode) && user.equals(cardRoleUser)) {
                    isInitiator = true;
                } else if ("20-Executor".equals(cardRoleCode) && user.equals(cardRoleUser)) {
                    isExecutor = true;
                } else if ("30-Controller".equals(cardRoleCode)) {
                    emptyController = cardRoleUser == null;
                }
                if ("20-Executor".equals(cardRoleCode)) {
                    executorsCount++;
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
        return isInitiator && isExecutor && emptyController && executorsCount == 1;
    }


    /**
     * Deletes every reminder attached to the given card id in its own transaction.
     */
    @Override
    public void removeReminders(UUID card) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Query q = em.createQuery(
                    "select r from tm$Reminder r" +
                            "    where  r.card.id = :card").
                    setParameter("card", card);
            for (Object entity : q.getResultList()) {
                em.remove((Entity) entity);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public List<User> getCurrentTaskActors(Task task) {
        return getCurrentTaskActors(task, false);
    }

    /**
     * Returns users who have an unfinished assignment on the task. The entity manager's
     * soft-deletion flag is switched so that isShowDeleted includes soft-deleted rows, and it is
     * set back to its previous value before commit.
     */
    @Override
    public List<User> getCurrentTaskActors(Task task, boolean isShowDeleted) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            boolean softDeletion = em.isSoftDeletion();
            em.setSoftDeletion(!isShowDeleted);

            List<User> users = em.createQuery(
                    "select u from tm$User u" +
                            "    where exists (select a from wf$Assignment a" +
                            "        where a.user = u" +
                            "        and a.finished is null" +
                            "        and a.card.id = ?1)", User.class)
                    .setParameter(1, task)
                    .getResultList();

            em.setSoftDeletion(softDeletion);
            tx.commit();
            return users;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns the first task group that has a row pointing to the task, run in a new transaction.
     */
    @Override
    public TaskGroup getTaskGroupBy(Task task) {
        return persistence.createTransaction()
                .execute((Transaction.Callable<TaskGroup>) em -> em.createQuery(
                        "select tg from tm$TaskGroup tg join tg.taskGroupTasks tgt" +
                                "    where tgt.task.id = :task",
                        TaskGroup.class).setParameter("task", task)
                        .getFirstResult());
    }


    /**
     * Loads the group's tasks ordered by number with a partial view: name, number and roles in the
     * card-edit view only. Other task fields stay unloaded.
     */
    @Override
    public List<Task> getTaskGroupTasksBy(TaskGroup taskGroup) {
        List<Task> tasks;
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            tasks = em.createQuery(
                    "select t from tm$Task t join tm$TaskGroupTask tgt" +
                            "    where tgt.taskGroup.id = :taskGroup" +
                            "    and tgt.task = t order by t.num", Task.class).setView(
                    new View(Task.class).addProperty("taskName").addProperty("num")
                            .addProperty("roles", metadata.getViewRepository().getView(CardRole.class, "card-edit"))
                            .setLoadPartialEntities(true))
                    .setParameter("taskGroup", taskGroup).getResultList();
            tx.commit();
        } finally {
            tx.end();
        }
        return tasks;
    }

    @Override
    public List<CardAttachment> cloneAttachmentsWithAllVersions(List<CardAttachment> attachments, Card card) {
        return cardCopyAPI.cloneAttachmentsWithAllVersions(attachments, card);
    }

    /**
     * Builds an unsaved Task from a group row. A missing type falls back to the default, and a
     * missing creation time falls back to now. The process is the default one, and a number is
     * drawn before the roles are made. The state is set to the comma-wrapped form ",New," that
     * getAssignmentInfo later strips.
     */
    @Override
    public Task createTask(TaskGroupTask tgt) {
        final Task task = metadata.create(Task.class);

        final TaskType taskType = defaultEntityConfig.getTaskTypeDefault();
        task.setPriority(tgt.getPriority());
        task.setTaskType(tgt.getTaskType() == null ? taskType : tgt.getTaskType());
        task.setCreateDateTime(tgt.getCreateDateTime() == null ? timeSource.currentTimestamp() : tgt.getCreateDateTime());
        task.setFinishDateTimePlan(tgt.getFinishDate());
        task.setTaskName(tgt.getDescr());
        task.setFullDescr(tgt.getFullDescr());
        task.setDuration(tgt.getDuration());
        task.setTimeUnit(tgt.getTimeUnit());
        task.setPercentCompletion(tgt.getPercentCompletion());
        task.setStartDateTimeFact(tgt.getStartDateTimeFact());

        task.setCreator(userSessionSource.getUserSession().getUser());
        task.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());

        final Proc defaultProc = getDefaultProc();
        task.setProc(defaultProc);
        task.setNum(numerationWorker.getNextNumber(task));
        task.setRoles(createRoles(task, tgt));
        task.setState(",New,");

        if (tgt.getProject() != null) {
            // A row's project becomes both the single project and the only member of the ordered
            // projects set.
            task.setProjects(new LinkedHashSet<>(Collections.singleton(tgt.getProject())));
            task.setProject(tgt.getProject());
        }

        TsPersistenceHelper.cleanRemovedReferencesFromNewEntity(task);
        return task;
    }

    /**
     * Creates one card role per process role coded initiator, executor, controller or observer, in
     * the process's role order, with e-mail notification on. Initiator and executor get the row's
     * users even when null. Controller and observer get users only when the row has them;
     * otherwise they are left without a user.
     */
    protected List<CardRole> createRoles(Task task, TaskGroupTask tgt) {
        final List<CardRole> cardRoles = new LinkedList<>();
        for (ProcRole pr : task.getProc().getRoles()) {
            if (Arrays.asList("10-Initiator", "20-Executor", "30-Controller", "90-Observer").contains(pr.getCode())) {
                final CardRole cardRole = metadata.create(CardRole.class);
                cardRole.setProcRole(pr);
                cardRole.setCode(pr.getCode());
                if (pr.getCode().equals("10-Initiator")) {
                    cardRole.setUser(tgt.getInitiator());
                } else if (pr.getCode().equals("20-Executor")) {
                    cardRole.setUser(tgt.getUser());
                } else if (pr.getCode().equals("30-Controller") && tgt.getController() != null) {
                    cardRole.setUser(tgt.getController());
                } else if (pr.getCode().equals("90-Observer") && tgt.getObserver() != null) {
                    cardRole.setUser(tgt.getObserver());
                }
                cardRole.setCard(task);
                cardRole.setNotifyByEmail(true);
                cardRoles.add(cardRole);
            }
        }
        return cardRoles;
    }

    /**
     * Decides whether the current or substituted user may finish the task as initiator. In
     * Assigned, InWork or NotCompleted they must be its initiator, not an executor, and the task
     * must not be self-assigned. In InControl they must be its initiator and not its controller.
     * Every other state gives false.
     */
    @Override
    public boolean isFinishByInitiatorEnabled(Task task) {
        final User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();

        if (WfUtils.isCardInStateList(task, "Assigned", "InWork", "NotCompleted")) {
            return !isSelfAssignedTask(task, currentUser) &&
                    userSessionTools.isCurrentUserTaskInitiator(task) &&
                    !userSessionTools.isCurrentUserInProcRole(task, "20-Executor");
        } else if (WfUtils.isCardInStateList(task, "InControl")) {
            return userSessionTools.isCurrentUserTaskInitiator(task) &&
                    !userSessionTools.isCurrentUserInProcRole(task, "30-Controller");
        }

        return false;
    }

    /**
     * Null gives false. Otherwise it queries the direct subtasks, those whose parent card is this
     * task, and returns true at the first one that is neither finished nor in Canceled.
     */
    @Override
    public boolean isTaskHasUnfinishedSubTasks(final Task task) {
        if (task == null) {
            return false;
        }
        boolean result = persistence.createTransaction().execute(new Transaction.Callable<Boolean>() {
            @Override
            public Boolean call(EntityManager em) {
                TypedQuery<Task> query = em.createQuery(
                        "select t from tm$Task t where t.parentCard.id = :taskId",
                        Task.class).setParameter("taskId", task.getId());
                List<Task> subTasks = query.getResultList();
                for (Task subTask : subTasks) {
                    if (!isSubTaskFinishedOrCancelled(subTask)) {
                        return true;
                    }
                }
                return false;
            }
        });
        return result;
    }

    protected boolean isSubTaskFinishedOrCancelled(Task task) {
        return Task.isFinished(task) || WfUtils.isCardInState(task, "Canceled");
    }

    /**
     * Returns null when the task has no active assignment. Otherwise it builds info for that
     * assignment and adds a finish-by-initiator action named after the current state.
     */
    @Override
    public AssignmentInfo getAssignmentInfo(Task task) {
        AssignmentInfo info = null;
        Assignment assignmentToClose = cardWorker.findActiveAssignment(task);
        if (assignmentToClose != null) {
            info = getNewAssignmentInfo(assignmentToClose);

            String state = task.getState();
            // The stored state is wrapped in commas, so the first and last characters are cut off.
            // For example, ",InWork," becomes "InWork" and adds "InWork.FinishByInitiator". A null
            // state becomes empty and adds no action.
            state = state == null ? "" : state.substring(1, state.length() - 1);
            if (!state.isEmpty()) {
                info.getActions().add(state.concat(".FinishByInitiator"));
            }
        }
        return info;
    }

    protected AssignmentInfo getNewAssignmentInfo(Assignment assignmentToClose) {
        return new AssignmentInfo(assignmentToClose);
    }

    /**
     * Keeps the user's observer roles on the task but clears both notification flags, so the user
     * stays listed without being notified.
     */
    @Override
    public void stopObserving(Task task, User user) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            TypedQuery<CardRole> q = em.createQuery("select e from wf$CardRole e " +
                    "where e.card.id = :cardId and e.user.id = :userId and e.code = :code", CardRole.class);
            q.setParameter("cardId", task);
            q.setParameter("userId", user);
            q.setParameter("code", "90-Observer");

            List<CardRole> observers = q.getResultList();
            for (CardRole observer : observers) {
                observer.setNotifyByEmail(null);
                observer.setNotifyByCardInfo(null);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Deletes the user's observer roles on the task outright, unlike stopObserving, which only
     * mutes them.
     */
    @Override
    public void removeFromObservers(Task task, User user) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            TypedQuery<CardRole> q = em.createQuery("select e from wf$CardRole e " +
                    "where e.card.id = :cardId and e.user.id = :userId and e.code = :code", CardRole.class);
            q.setParameter("cardId", task);
            q.setParameter("userId", user);
            q.setParameter("code", "90-Observer");

            List<CardRole> observers = q.getResultList();
            for (CardRole observer : observers) {
                em.remove(observer);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }
}
