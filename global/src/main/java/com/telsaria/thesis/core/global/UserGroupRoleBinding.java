/*
 * Works out which role a user should gain or lose when their security group changes. A static map
 * binds two known group ids to roles, which are loaded by name once, on first construction.
 * findBindingRoles stores the user and group in instance fields that the helper methods read. It
 * returns a BindingResult with at most one role to remove and one to add. The UserRole objects it
 * creates are only built here, not saved.
 */
package com.telsaria.thesis.core.global;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.thesis.core.app.ThesisConstants;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserGroupRoleBinding {
    Log log = LogFactory.getLog(UserGroupRoleBinding.class);
    public static final String ADD_TYPE = "ADD";
    public static final String REMOVE_TYPE = "REMOVE";
    /**
     * Keyed by group id; filled once by initializeGroupToRolesIfNeed and shared by all instances.
     */
    public static Map<UUID, Role> groupToRole = new HashMap<>();
    private static boolean groupToRolesInitialized = false;
    /**
     * Set on each findBindingRoles call and read by the protected helpers, so they are only
     * meaningful during or after such a call.
     */
    protected User targetUser;
    protected Group userGroup;
    protected Metadata metadata;

    /**
     * Keyed by ADD_TYPE or REMOVE_TYPE, so it holds at most one entry per type; a second addResult
     * with the same type replaces the first.
     */
    public static class BindingResult {
        protected Map<String, UserRole> userRoleTypeMap = new HashMap<>();

        public void addResult(String type, UserRole userRole) {
            userRoleTypeMap.put(type, userRole);
        }

        public Map<String, UserRole> getUserRoleTypeMap() {
            return userRoleTypeMap;
        }
    }

    public UserGroupRoleBinding() {
        initializeGroupToRolesIfNeed();
    }

    /**
     * Synchronized with a flag check, so the two role queries run only once per class load,
     * however many instances are created.
     */
    private static synchronized void initializeGroupToRolesIfNeed() {
        if (groupToRolesInitialized)
            return;

        groupToRole.put(ThesisConstants.SEC_GROUP_DEPARTMENT_CHIEF_ID, getRoleByName("DepartmentChief"));
        groupToRole.put(ThesisConstants.SEC_GROUP_SUBDIVISION_CHIEF_ID, getRoleByName("SubdivisionChief"));
        groupToRolesInitialized = true;
    }

    public BindingResult findBindingRoles(User user) {
        return findBindingRoles(user, null);
    }

    /**
     * Returns BindingResult bound to provided User
     *
     * @param prevGroup previous User's Group. Use to find New/Old binding roles
     * @return BindingResult
     */
    public BindingResult findBindingRoles(User user, Group prevGroup) {
        if (user == null) {
            throw new IllegalArgumentException("User is null");
        }

        // An empty role list is only logged; processing continues.
        if (CollectionUtils.isEmpty(user.getUserRoles())) {
            log.warn("User has no roles");
        }

        targetUser = user;
        userGroup = user.getGroup();
        BindingResult bindingResult = new BindingResult();

        if (userGroup != null) {
            Role bindingRole = groupToRole.get(userGroup.getId());
            // The removal is worked out before the addition. For a user moving from the department
            // chief group to the subdivision chief group, REMOVE gets the user's existing
            // DepartmentChief UserRole. ADD then gets a new SubdivisionChief UserRole, unless the
            // user already holds that role.
            removeBindingRole(bindingResult, prevGroup);

            if (bindingRole != null) {
                addRole(bindingRole, bindingResult);
            }
        }

        return bindingResult;
    }

    protected static Role getRoleByName(String roleName) {
        LoadContext<Role> ctx = new LoadContext<>(Role.class);
        ctx.setQueryString("select r from sec$Role r where r.name = :roleName")
                .setParameter("roleName", roleName);
        return AppBeans.get(DataService.class).load(ctx);
    }

    /**
     * No previous group means nothing is removed; a previous group with no bound role, or a role
     * the user does not hold, also adds no REMOVE entry.
     */
    protected void removeBindingRole(BindingResult bindingResult, Group prevGroup) {
        if (prevGroup == null)
            return;

        Role removable = groupToRole.get(prevGroup.getId());
        if (removable != null) {
            UserRole deletedRole = getUserRoleByRole(removable, targetUser.getUserRoles());
            if (deletedRole != null) {
                bindingResult.addResult(REMOVE_TYPE, deletedRole);
            }
        }
    }

    /**
     * Compares with null-safe equality and returns the first match, or null when the role is
     * absent.
     */
    protected UserRole getUserRoleByRole(Role role, List<UserRole> userRoles) {
        for (UserRole userRole : userRoles) {
            if (ObjectUtils.equals(userRole.getRole(), role)) {
                return userRole;
            }
        }

        return null;
    }

    /**
     * A new UserRole is created only when the role is not already on the user and not already
     * queued for addition.
     */
    protected void addRole(Role role, BindingResult bindingResult) {
        if (role == null)
            return;

        Collection<Role> existingRole = getExistingRole(bindingResult);
        if (!existingRole.contains(role)) {
            UserRole userRole = getMetadata().create(UserRole.class);
            userRole.setRole(role);
            userRole.setUser(targetUser);

            bindingResult.addResult(ADD_TYPE, userRole);
        }
    }

    /**
     * Returns the union of the user's current roles and any role already queued under ADD. When
     * the user has no roles it returns an empty set at once, without looking at queued additions.
     */
    protected Collection<Role> getExistingRole(BindingResult bindingResult) {
        if (CollectionUtils.isEmpty(targetUser.getUserRoles()))
            return new HashSet<>();

        Collection<Role> existingRole = new HashSet<>();
        for (UserRole userRole : targetUser.getUserRoles()) {
            if (userRole.getRole() != null)
                existingRole.add(userRole.getRole());
        }

        for (Map.Entry<String, UserRole> entry : bindingResult.getUserRoleTypeMap().entrySet()) {
            if (ADD_TYPE.equals(entry.getKey())) {
                UserRole userRole = entry.getValue();
                Role currentRole = userRole.getRole();
                if (userRole.getRole() != null)
                    existingRole.add(currentRole);
            }
        }

        return existingRole;
    }

    /**
     * Looked up from the bean container on first use and cached for the instance.
     */
    protected Metadata getMetadata() {
        if (metadata == null)
            metadata = AppBeans.get(Metadata.NAME);

        return metadata;
    }
}
