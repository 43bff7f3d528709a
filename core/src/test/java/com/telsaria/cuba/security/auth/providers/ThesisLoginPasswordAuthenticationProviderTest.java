/*
 * Drives ThesisLoginPasswordAuthenticationProvider against in-memory users through hand-built
 * dynamic proxies of Persistence, EntityManager and TypedQuery. setUp builds one active admin with
 * a super-type role and one inactive user. It then wires the provider, its Active Directory worker
 * and its session manager to the same fake persistence, using direct field writes and reflection.
 * Each test calls authenticate once and checks either the resulting session or that a
 * LoginException is thrown. Any call the fakes do not answer throws, so a test fails if the
 * provider uses another method.
 */
package com.telsaria.cuba.security.auth.providers;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.PasswordEncryptionImpl;
import com.telsaria.cuba.core.sys.encryption.Sha1EncryptionModule;
import com.telsaria.cuba.security.app.UserSessions;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.auth.ThesisAuthenticationHelper;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.sys.UserSessionManager;
import com.telsaria.thesis.core.app.activedirectory.ActiveDirectoryWorkerBean;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The plain-password login of 002 ({@link ThesisLoginPasswordAuthenticationProvider}) over users given here:
 * the persistence boundary answers the provider's queries from these users and roles.
 */
class ThesisLoginPasswordAuthenticationProviderTest {

    private final List<User> users = new ArrayList<>();
    private final Map<UUID, List<Role>> roles = new HashMap<>();
    private ThesisLoginPasswordAuthenticationProvider provider;

    @BeforeEach
    void setUp() throws Exception {
        Role administrators = new Role();
        administrators.setName("Administrators");
        administrators.setType(UserSessionManager.SUPER_ROLE_TYPE);
        // Only this user gets a role. That role's super type is what the isPermitted check relies
        // on, since no explicit permission is ever given.
        User admin = user("admin", "admin", true);
        roles.put(admin.getId(), List.of(administrators));
        // This user has the right password but is inactive, so in refusesAnInactiveUser only the
        // active flag can cause the refusal.
        user("jdoe", "secret", false);

        Persistence persistence = persistence();
        provider = new ThesisLoginPasswordAuthenticationProvider(persistence, new MessagesImpl());
        ActiveDirectoryWorkerBean activeDirectoryWorker = new ActiveDirectoryWorkerBean();
        set(activeDirectoryWorker, "persistence", persistence);
        set(activeDirectoryWorker, "thesisAuthenticationHelper", new ThesisAuthenticationHelper());
        provider.activeDirectoryWorker = activeDirectoryWorker;
        provider.thesisAuthenticationHelper = new ThesisAuthenticationHelper();
        provider.passwordEncryption = new PasswordEncryptionImpl();
        UserSessionManager userSessionManager = new UserSessionManager();
        set(userSessionManager, "persistence", persistence);
        set(userSessionManager, "sessions", new UserSessions());
        provider.userSessionManager = userSessionManager;
    }

    @Test
    void acceptsAdminWithTheRightPassword() throws LoginException {
        // The fake query matches the stored lower-case login, so this mixed-case login passes only
        // if the provider looks users up by the lower-cased login.
        AuthenticationDetails details = provider.authenticate(
                new LoginPasswordCredentials("Admin", "admin", Locale.ENGLISH));

        assertEquals("admin", details.getSession().getUser().getLogin());
        assertTrue(details.getSession().getRoles().contains("Administrators"));
        assertTrue(details.getSession().isPermitted("ENTITY_OP:df$Doc:update"));
    }

    @Test
    void refusesAWrongPassword() {
        // The login exists and is active, so this refusal must come from the password check.
        assertThrows(LoginException.class, () -> provider.authenticate(
                new LoginPasswordCredentials("admin", "wrong", Locale.ENGLISH)));
    }

    @Test
    void refusesAnInactiveUser() {
        assertThrows(LoginException.class, () -> provider.authenticate(
                new LoginPasswordCredentials("jdoe", "secret", Locale.ENGLISH)));
    }

    private User user(String login, String password, boolean active) {
        User user = new User();
        user.setLogin(login);
        user.setLoginLowerCase(login.toLowerCase());
        user.setActive(active);
        user.setPasswordEncryption("sha1");
        // The stored hash is built from the user's id and the password. The id read here is the
        // same one later used for find and for the role lookup.
        user.setPassword(new Sha1EncryptionModule().getPasswordHash(user.getId(), password));
        users.add(user);
        return user;
    }

    /** Answers find(User) and the queries on sec$User (by login) and sec$UserRole (by user); others are empty. */
    private Persistence persistence() {
        // find(Class, id) is answered by matching args[1] against the user ids. An unknown id
        // yields null.
        EntityManager em = proxy(EntityManager.class, (name, args) -> {
            if (name.equals("find"))
                return users.stream().filter(u -> u.getId().equals(args[1])).findFirst().orElse(null);
            if (name.equals("createQuery"))
                return query((String) args[0]);
            throw new UnsupportedOperationException(name);
        });
        return proxy(Persistence.class, (name, args) -> {
            // The callable runs directly on the fake entity manager, with no transaction around
            // it.
            if (name.equals("callInTransaction"))
                return ((Transaction.Callable<?>) args[0]).call(em);
            throw new UnsupportedOperationException(name);
        });
    }

    private TypedQuery<?> query(String jpql) {
        Map<String, Object> params = new HashMap<>();
        // The one-element array lets setParameter return the proxy itself for chaining, since the
        // lambda cannot refer to a variable that is still being assigned.
        Object[] self = new Object[1];
        self[0] = proxy(TypedQuery.class, (name, args) -> {
            if (name.equals("setParameter")) {
                // Parameters are kept per query, so a value set on one query never reaches
                // another.
                params.put((String) args[0], args[1]);
                return self[0];
            }
            if (name.equals("getResultList")) {
                if (jpql.contains("from sec$UserRole"))
                    return roles.getOrDefault((UUID) params.get("userId"), List.of());
                // The trailing space keeps this branch from matching sec$UserRole queries, which
                // the branch above catches first anyway.
                if (jpql.contains("from sec$User "))
                    return users.stream().filter(u -> u.getLoginLowerCase().equals(params.get("login")))
                            .collect(Collectors.toList());
                return List.of();
            }
            throw new UnsupportedOperationException(name);
        });
        return (TypedQuery<?>) self[0];
    }

    interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        // Every interface method, including toString and equals, goes to the answer by name only,
        // so overloads with the same name are not told apart.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> answer.answer(method.getName(), args));
    }

    private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
        // Walks up the superclasses because the field may be declared in a parent class. The first
        // class that declares it wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(field);
    }
}
