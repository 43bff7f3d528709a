/*
 * Checks how the task-group reassignment command counts a user's items. Before each test the core
 * context starts, admin logs in and the session is installed as the thread's security context;
 * after each test the context is cleared. The test reads admin's count, persists a task group
 * chaired by admin with two task rows for admin, and expects the count to grow by exactly one.
 */
package com.telsaria.thesis.core.app.reassignment.commands;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AbstractReassignmentCommandTest {

    /**
     * The logged-in admin user, the user whose items are counted.
     */
    private User admin;

    @BeforeEach
    void login() throws Exception {
        CoreTestContext.start();
        // Logs in as admin/admin and installs the session, so bean calls made in the test run as
        // admin.
        UserSession session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        admin = session.getUser();
    }

    @AfterEach
    void logout() {
        // Clears the thread's security context so the admin session does not carry over into other
        // tests.
        AppContext.setSecurityContext(null);
    }

    /** The count runs the command's own list query: a task group with two rows of the user counts once. */
    @Test
    void countsATaskGroupOfTheUserOnce() {
        AbstractReassignmentCommand command = AppBeans.get(TaskGroupReassignmentCommand.NAME);
        // A baseline count, since the database may already hold task groups of admin from other
        // tests.
        int before = command.getCount(admin);
        TaskGroup taskGroup = new TaskGroup();
        taskGroup.setChairman(admin);
        TaskGroupTask first = new TaskGroupTask();
        first.setTaskGroup(taskGroup);
        first.setUser(admin);
        TaskGroupTask second = new TaskGroupTask();
        second.setTaskGroup(taskGroup);
        second.setUser(admin);
        // The group and both rows are persisted in one transaction.
        AppBeans.<Persistence>get(Persistence.NAME).runInTransaction(em -> {
            em.persist(taskGroup);
            em.persist(first);
            em.persist(second);
        });

        // Counting rows would give before + 2; before + 1 means the group counts once, however
        // many of its rows name the user.
        assertEquals(before + 1, command.getCount(admin));
    }
}
