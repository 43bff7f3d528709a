/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.sys;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.security.app.UserSessionsAPI;
import com.telsaria.cuba.security.entity.*;
import com.telsaria.cuba.security.global.NoUserSessionException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.security.group.AccessGroupDefinition;
import org.springframework.stereotype.Component;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.io.Serializable;
import java.text.ParseException;
import java.util.*;

/**
 * Makes user sessions from the database: the user's roles (a super-user role, type 10, grants every
 * permission; what no permission row sets is permitted unless every role of the user is a denying one, type 30;
 * a row of value 0 denies its target, one above grants it, the highest of the roles' holds), the constraints and
 * session attributes of the user's access group and its ancestors; and keeps them in {@link UserSessionsAPI}.
 */
@Component(UserSessionManager.NAME)
public class UserSessionManager {

    public static final String NAME = "cuba_UserSessionManager";

    /** Role type of a super-user role. */
    public static final int SUPER_ROLE_TYPE = 10;

    /** Role type of a denying role: it permits only what its permissions grant. */
    public static final int DENYING_ROLE_TYPE = 30;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionsAPI sessions;

    public UserSession createSession(User user, Locale locale, boolean system) {
        return createSession(UuidProvider.createUuid(), user, locale, system, null);
    }

    public UserSession createSession(User user, Locale locale, boolean system, @Nullable String securityScope) {
        return createSession(UuidProvider.createUuid(), user, locale, system, securityScope);
    }

    public UserSession createSession(UUID sessionId, User user, Locale locale, boolean system,
                                     @Nullable String securityScope) {
        return persistence.callInTransaction(em -> {
            User dbUser = loadUser(em, user);
            List<Role> roles = loadRoles(em, dbUser);
            UserSession session = new UserSession(sessionId, dbUser, roleNames(roles), locale, system);
            compile(em, session, dbUser, roles);
            return session;
        });
    }

    /** A session of the same id for the user substituted by the session's user, with the substituted user's rights. */
    public UserSession createSession(UserSession src, User user) {
        return persistence.callInTransaction(em -> {
            User dbUser = loadUser(em, user);
            List<Role> roles = loadRoles(em, dbUser);
            UserSession session = new UserSession(src.getId(), src.getUser(), roleNames(roles), src.getLocale(),
                    src.isSystem());
            if (!src.getUser().equals(dbUser))
                session.setSubstitutedUser(dbUser);
            session.setAddress(src.getAddress());
            session.setClientInfo(src.getClientInfo());
            compile(em, session, dbUser, roles);
            return session;
        });
    }

    public void storeSession(UserSession session) {
        sessions.add(session);
    }

    public void removeSession(UserSession session) {
        sessions.remove(session);
    }

    /** The live session of that id; throws NoUserSessionException when there is none. */
    public UserSession getSession(UUID sessionId) {
        UserSession session = sessions.getAndRefresh(sessionId, true);
        if (session == null)
            throw new NoUserSessionException(sessionId);
        return session;
    }

    @Nullable
    public UserSession findSession(UUID sessionId) {
        return sessions.get(sessionId);
    }

    protected User loadUser(EntityManager em, User user) {
        User dbUser = em.find(User.class, user.getId());
        if (dbUser == null)
            throw new IllegalStateException("User not found: " + user.getLogin());
        return dbUser;
    }

    protected List<Role> loadRoles(EntityManager em, User user) {
        return em.createQuery("select ur.role from sec$UserRole ur where ur.user.id = :userId"
                + " and ur.deleteTs is null and ur.role.deleteTs is null", Role.class)
                .setParameter("userId", user.getId())
                .getResultList();
    }

    protected List<String> roleNames(List<Role> roles) {
        List<String> names = new ArrayList<>();
        for (Role role : roles)
            names.add(role.getName());
        return names;
    }

    protected void compile(EntityManager em, UserSession session, User user, List<Role> roles) {
        compilePermissions(em, session, roles);
        AccessGroupDefinition groupDefinition = compileGroup(em, user.getGroup());
        for (Constraint constraint : groupDefinition.getConstraints())
            session.addConstraint(constraint);
        compileSessionAttributes(session, groupDefinition);
    }

    protected void compilePermissions(EntityManager em, UserSession session, List<Role> roles) {
        List<UUID> roleIds = new ArrayList<>();
        boolean superUser = false;
        boolean denying = !roles.isEmpty();
        for (Role role : roles) {
            if (role.getType() != null && role.getType() == SUPER_ROLE_TYPE)
                superUser = true;
            if (role.getType() == null || role.getType() != DENYING_ROLE_TYPE)
                denying = false;
            roleIds.add(role.getId());
        }
        // what no role sets is permitted, unless every role of the user is a denying one
        if (!denying)
            session.addPermission(UserSession.ALL_PERMISSIONS);
        if (roleIds.isEmpty() || superUser)
            return;
        List<Permission> permissions = em.createQuery("select p from sec$Permission p where p.role.id in :roleIds"
                + " and p.deleteTs is null", Permission.class)
                .setParameter("roleIds", roleIds)
                .getResultList();
        // of several roles' values for a target the highest holds: 0 denies it, more grants it
        Map<String, Integer> values = new HashMap<>();
        for (Permission permission : permissions) {
            if (permission.getType() != null && permission.getTarget() != null)
                values.merge(permission.getType().name() + ":" + permission.getTarget(),
                        permission.getValue() == null ? 0 : permission.getValue(), Math::max);
        }
        for (Map.Entry<String, Integer> e : values.entrySet()) {
            String type = e.getKey().substring(0, e.getKey().indexOf(':'));
            session.getJoinedRole().getPermissions(PermissionType.valueOf(type)).getExplicitPermissions()
                    .put(e.getKey().substring(type.length() + 1), e.getValue());
        }
    }

    /** The definition of the group and its ancestors: every active constraint, attributes of the nearest group first. */
    protected AccessGroupDefinition compileGroup(EntityManager em, @Nullable Group group) {
        AccessGroupDefinition definition = new AccessGroupDefinition(group == null ? null : group.getName());
        for (Group g = group; g != null; g = g.getParent()) {
            List<Constraint> constraints = em.createQuery("select c from sec$Constraint c where c.group.id = :groupId"
                    + " and c.deleteTs is null", Constraint.class)
                    .setParameter("groupId", g.getId())
                    .getResultList();
            for (Constraint constraint : constraints) {
                if (!Boolean.FALSE.equals(constraint.getIsActive()))
                    definition.getConstraints().add(constraint);
            }
            List<SessionAttribute> attributes = em.createQuery("select a from sec$SessionAttribute a"
                    + " where a.group.id = :groupId and a.deleteTs is null", SessionAttribute.class)
                    .setParameter("groupId", g.getId())
                    .getResultList();
            for (SessionAttribute attribute : attributes) {
                if (!definition.getSessionAttributes().containsKey(attribute.getName()))
                    definition.getSessionAttributes().put(attribute.getName(), parseValue(attribute));
            }
        }
        return definition;
    }

    protected Serializable parseValue(SessionAttribute attribute) {
        Datatype<?> datatype = attribute.getDatatype() == null ? null : Datatypes.get(attribute.getDatatype());
        if (datatype == null)
            return attribute.getStringValue();
        try {
            return (Serializable) datatype.parse(attribute.getStringValue());
        } catch (ParseException e) {
            throw new IllegalStateException("Unable to parse session attribute " + attribute.getName(), e);
        }
    }

    /** Puts the group's session attributes into the session. */
    protected void compileSessionAttributes(UserSession session, AccessGroupDefinition groupDefinition) {
        for (Map.Entry<String, Serializable> entry : groupDefinition.getSessionAttributes().entrySet())
            session.setAttribute(entry.getKey(), entry.getValue());
    }
}
