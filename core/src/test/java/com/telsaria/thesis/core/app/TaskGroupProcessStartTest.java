/*
 * Covers two TaskWorker operations on task groups. The first deploys a one-state process
 * definition under a random key and stores a group whose only line holds a task of that process.
 * It then starts the group and checks the task's state and the group kept for notifications. The
 * second stores a group whose task has a role, clones it as a pattern, and round-trips the clone
 * through Java serialization. The core context is started and a session opened before each test,
 * and the session is cleared after each test.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.notification.NotificationParamBuilderAPI;
import com.telsaria.thesis.core.sys.ThreadSensitive;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import org.apache.commons.lang.SerializationUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class TaskGroupProcessStartTest {

    @BeforeEach
    void login() throws Exception {
        // Starting the context here, before each test rather than once, lets either test run
        // alone.
        CoreTestContext.start();
        UserSession session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
    }

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    /** Starting a task group starts its tasks' processes, the group stored for the notifications of the thread. */
    @Test
    void startingATaskGroupStartsItsTasksProcesses() throws Exception {
        Persistence persistence = AppBeans.get(Persistence.NAME);

        // A random key with the hyphens stripped gives every run its own process name and key. A
        // definition left from an earlier run therefore cannot clash.
        String key = "TaskGroup" + UUID.randomUUID().toString().replace("-", "");
        // The definition is written to a temporary file because deployJpdlXml takes a file path.
        // The file is removed when the JVM exits.
        File jpdl = File.createTempFile(key, ".jpdl.xml");
        jpdl.deleteOnExit();
        // The minimal definition moves from start straight into the wait state Started and stays
        // there. The task's state after starting is therefore predictable.
        Files.write(jpdl.toPath(), ("<process name=\"" + key + "\" xmlns=\"http://jbpm.org/4.2/jpdl\">"
                + "<start name=\"start\"><transition to=\"Started\"/></start><state name=\"Started\"/></process>")
                .getBytes(StandardCharsets.UTF_8));
        AppBeans.<WfEngineAPI>get(WfEngineAPI.NAME).deployJpdlXml(jpdl.getAbsolutePath(), null);
        // The Proc entity links the deployed key to the task. Without it the worker could not find
        // which definition to start.
        Proc proc = new Proc();
        proc.setName(key);
        proc.setJbpmProcessKey(key);
        Task task = new Task();
        task.setProc(proc);
        task.setDescription("Task " + key);
        TaskGroup taskGroup = new TaskGroup();
        TaskGroupTask groupTask = new TaskGroupTask();
        groupTask.setTaskGroup(taskGroup);
        groupTask.setTask(task);
        taskGroup.setTaskGroupTasks(Collections.singletonList(groupTask));
        // Process, task, group and line are persisted in one transaction, so the entities the
        // start call reads already exist.
        persistence.runInTransaction(em -> {
            em.persist(proc);
            em.persist(task);
            em.persist(taskGroup);
            em.persist(groupTask);
        });

        // The second and third arguments are passed as null. The test only relies on the group
        // itself being enough to start its tasks.
        AppBeans.<TaskWorker>get(TaskWorker.NAME).startTaskProcess(taskGroup, null, null);

        // the engine enters the state on the group's task; the caller saves it
        assertEquals(",Started,", task.getState());
        // The notification parameter builder bean is cast to ThreadSensitive.Distributor to read
        // its per-thread values.
        ThreadSensitive.Distributor paramBuilder = AppBeans.get(NotificationParamBuilderAPI.NAME);
        // assertSame requires the very group instance passed in, not an equal copy.
        assertSame(taskGroup, paramBuilder.getThreadLocal("tg"));
    }

    /** Save as pattern clones a group whose line holds a task: the task's roles reach the web client with it. */
    @Test
    void aClonedTaskGroupCarriesItsTasksRoles() throws Exception {
        Task task = new Task();
        CardRole role = new CardRole();
        role.setCard(task);
        // The role code is set on the card role itself, and the assertion below reads it back
        // through the clone.
        role.setCode("30-Controller");
        TaskGroup taskGroup = new TaskGroup();
        TaskGroupTask groupTask = new TaskGroupTask();
        groupTask.setTaskGroup(taskGroup);
        groupTask.setTask(task);
        AppBeans.<Persistence>get(Persistence.NAME).runInTransaction(em -> {
            em.persist(task);
            em.persist(role);
            em.persist(taskGroup);
            em.persist(groupTask);
        });

        // SerializationUtils.clone copies the result through Java serialization. The assertion
        // therefore reads a detached copy, and the roles must already be present in the graph the
        // worker returns.
        TaskGroup clone = (TaskGroup) SerializationUtils.clone(
                AppBeans.<TaskWorker>get(TaskWorker.NAME).cloneTaskGroup(taskGroup, true));

        // The chain expects the clone's first line to have a task with at least one role. The test
        // stored exactly one line and one role.
        assertEquals("30-Controller", clone.getTaskGroupTasks().get(0).getTask().getRoles().get(0).getCode());
    }
}
