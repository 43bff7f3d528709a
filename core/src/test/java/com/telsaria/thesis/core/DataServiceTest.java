/*
 * Exercises DataService against the started core tier. A committed document is found again by a
 * query on its number, and a second commit updates it rather than adding a row. A registered
 * document with a loaded kind is saved, and a role denying the read of df$Doc empties a client's
 * loads while DataManager still loads it. Random UUID parts keep numbers and logins unique across
 * runs on the same database. Tests that need a user set the AppContext security context and clear
 * it in finally, so later tests run without one.
 */
package com.telsaria.thesis.core;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.Permission;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.cuba.security.sys.UserSessionManager;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.SimpleDoc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataServiceTest {

    /**
     * Starts the core context or reuses it; start also makes that context the current one again,
     * in case other tests replaced it.
     */
    @BeforeAll
    static void start() {
        CoreTestContext.start();
    }

    @Test
    void committedDocIsLoadedBackByQueryOnItsNumber() {
        DataService dataService = AppBeans.get(DataService.NAME);
        // The random suffix keeps the number unique, so the query below finds exactly this
        // document and no earlier one.
        String number = "T-" + UUID.randomUUID();
        Doc doc = new Doc();
        doc.setNumber(number);
        doc.setComment("committed through DataService");

        Set<Entity> committed = dataService.commit(new CommitContext(doc));
        // The commit returns the committed instances: one entity in, one out.
        assertEquals(1, committed.size());

        LoadContext<Doc> ctx = new LoadContext<>(Doc.class).setView(View.LOCAL);
        ctx.setQueryString("select d from df$Doc d where d.number = :number").setParameter("number", number);
        List<Doc> loaded = dataService.loadList(ctx);

        assertEquals(1, loaded.size());
        assertEquals(doc.getId(), loaded.get(0).getId());
        assertEquals("committed through DataService", loaded.get(0).getComment());

        // Rebinding the same context to a number no document has shows the query filters instead
        // of returning every document.
        ctx.getQuery().setParameter("number", number + "-other");
        assertTrue(dataService.loadList(ctx).isEmpty());
    }

    @Test
    void committingAStoredDocAgainUpdatesIt() {
        DataService dataService = AppBeans.get(DataService.NAME);
        Doc doc = new Doc();
        doc.setNumber("T-" + UUID.randomUUID());
        doc.setComment("first");
        // The instance returned by the commit is the one changed and committed again below.
        Doc stored = (Doc) dataService.commit(new CommitContext(doc)).iterator().next();

        stored.setComment("second");
        dataService.commit(new CommitContext(stored));

        LoadContext<Doc> ctx = new LoadContext<>(Doc.class).setView(View.LOCAL);
        ctx.setId(doc.getId());
        Doc loaded = dataService.load(ctx);
        assertEquals("second", loaded.getComment());
        // Only one row with this number proves the second commit updated the stored row instead of
        // inserting another.
        assertEquals(1, dataService.loadList(new LoadContext<>(Doc.class).setView(View.LOCAL)
                .setQuery(new LoadContext.Query("select d from df$Doc d where d.number = :n").setParameter("n", doc.getNumber()))).size());
    }

    /** A document registered while its office document kind is unset is saved, with no reservation number looked up. */
    @Test
    void aDocRegisteredWithoutAnOfficeDocKindIsSaved() throws Exception {
        DataService dataService = AppBeans.get(DataService.NAME);
        // Logs in as admin from the default data so the commits run under a user session; cleared
        // in finally.
        AppContext.setSecurityContext(new SecurityContext(AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession()));
        try {
            SimpleDoc doc = new SimpleDoc();
            doc.setNumber("T-" + UUID.randomUUID());
            doc.setDocKind(dataService.load(new LoadContext<>(DocKind.class).setQuery(new LoadContext.Query(
                    "select k from df$DocKind k where k.docType.name = 'df$SimpleDoc'"))));
            SimpleDoc stored = (SimpleDoc) dataService.commit(new CommitContext(doc)).iterator().next();

            // Registering is a second commit on the stored instance, so it goes through the update
            // path.
            stored.setRegistered(true);
            dataService.commit(new CommitContext(stored));

            assertTrue(dataService.load(new LoadContext<>(Doc.class).setView(View.LOCAL).setId(doc.getId())).getRegistered());
        } finally {
            AppContext.setSecurityContext(null);
        }
    }

    /** A client's load of an entity whose read the user's role denies brings none of it; the core's own loads do. */
    @Test
    void aRoleDenyingTheReadOfDocsLeavesTheClientsLoadsEmpty() {
        DataService dataService = AppBeans.get(DataService.NAME);
        DataManager dataManager = AppBeans.get(DataManager.NAME);
        Metadata metadata = AppBeans.get(Metadata.NAME);
        // Eight characters of a UUID make the login, and with it the group, role and document
        // names, unique per run.
        String login = "noread" + UUID.randomUUID().toString().substring(0, 8);
        Doc doc = new Doc();
        doc.setNumber("R-" + login);
        Group group = metadata.create(Group.class);
        group.setName("Group " + login);
        Role role = metadata.create(Role.class);
        role.setName("Role " + login);
        Permission denial = metadata.create(Permission.class);
        denial.setRole(role);
        denial.setType(PermissionType.ENTITY_OP);
        denial.setTarget("df$Doc:read");
        // An ENTITY_OP permission on df$Doc:read with value 0 is the denial the test relies on.
        denial.setValue(0);
        User user = metadata.create(User.class);
        user.setLogin(login);
        user.setLoginLowerCase(login);
        user.setActive(true);
        user.setGroup(group);
        UserRole userRole = metadata.create(UserRole.class);
        userRole.setUser(user);
        userRole.setRole(role);
        // All six entities are committed together through DataManager, so the user, its group and
        // its role exist before a session is made for it.
        dataManager.commit(new CommitContext(doc, group, role, denial, user, userRole));

        // The session is created directly for the new user, with no login and no password.
        AppContext.setSecurityContext(new SecurityContext(AppBeans.<UserSessionManager>get(UserSessionManager.NAME)
                .createSession(user, Locale.ENGLISH, false)));
        try {
            LoadContext<Doc> ctx = new LoadContext<>(Doc.class).setView(View.LOCAL);
            ctx.setQueryString("select d from df$Doc d where d.number = :number").setParameter("number", doc.getNumber());
            // Query load, count and load by id all come back empty or zero through DataService,
            // while DataManager's load by id below still returns the document.
            assertTrue(dataService.loadList(ctx).isEmpty());
            assertEquals(0, dataService.getCount(ctx));
            assertNull(dataService.load(new LoadContext<>(Doc.class).setId(doc.getId())));
            assertEquals(doc.getId(), dataManager.load(new LoadContext<>(Doc.class).setId(doc.getId())).getId());
        } finally {
            AppContext.setSecurityContext(null);
        }
    }
}
