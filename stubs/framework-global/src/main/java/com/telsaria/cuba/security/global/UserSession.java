/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.global;

import com.telsaria.cuba.security.entity.User;

import java.io.Serializable;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** A logged-in user's session: the user, the user substituted (if any), roles, locale and attributes. */
public class UserSession implements Serializable {

    private static final long serialVersionUID = -8248326616891177382L;

    protected UUID id;
    protected User user;
    protected User substitutedUser;
    protected List<String> roles = new ArrayList<>();
    protected Locale locale;
    protected boolean system;
    protected String address;
    protected String clientInfo;
    protected Map<String, Serializable> attributes = new ConcurrentHashMap<>();
    protected Set<String> permissions = new HashSet<>();

    /** The permission a super-user role grants: everything. */
    public static final String ALL_PERMISSIONS = "*";

    public UserSession(UUID id, User user, Collection<String> roleNames, Locale locale, boolean system) {
        this.id = id;
        this.user = user;
        this.roles.addAll(roleNames);
        this.locale = locale;
        this.system = system;
    }

    /** A copy of another session: same id, users, roles, locale, attributes and permissions. */
    public UserSession(UserSession src) {
        this(src.id, src.user, src.roles, src.locale, src.system);
        this.substitutedUser = src.substitutedUser;
        this.address = src.address;
        this.clientInfo = src.clientInfo;
        this.attributes.putAll(src.attributes);
        this.permissions.addAll(src.permissions);
        this.denied.addAll(src.denied);
    }

    /**
     * The joined role of the session: its explicit permissions of a kind are the granted targets
     * ("TYPE:target" = 1); putting 0 revokes a target, any other value grants it.
     */
    public com.telsaria.cuba.security.role.RoleDefinition getJoinedRole() {
        return type -> () -> new java.util.AbstractMap<String, Integer>() {
            private final String prefix = type.name() + ":";

            @Override
            public Integer put(String target, Integer value) {
                boolean had = permissions.contains(prefix + target);
                if (value != null && value != 0) {
                    permissions.add(prefix + target);
                    denied.remove(prefix + target);
                } else {
                    permissions.remove(prefix + target);
                    // an explicit 0 denies the target even to a user who has every permission
                    denied.add(prefix + target);
                }
                return had ? 1 : null;
            }

            @Override
            public java.util.Set<Entry<String, Integer>> entrySet() {
                java.util.Set<Entry<String, Integer>> entries = new java.util.LinkedHashSet<>();
                for (String p : permissions) {
                    if (p.startsWith(prefix)) {
                        entries.add(new java.util.AbstractMap.SimpleImmutableEntry<>(p.substring(prefix.length()), 1));
                    }
                }
                return entries;
            }
        };
    }

    public UUID getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getSubstitutedUser() {
        return substitutedUser;
    }

    public void setSubstitutedUser(User substitutedUser) {
        this.substitutedUser = substitutedUser;
    }

    /** The substituted user while one is substituted, else the logged-in user. */
    public User getCurrentOrSubstitutedUser() {
        return substitutedUser == null ? user : substitutedUser;
    }

    public Collection<String> getRoles() {
        return Collections.unmodifiableList(roles);
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public boolean isSystem() {
        return system;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(String clientInfo) {
        this.clientInfo = clientInfo;
    }

    public <T> T getAttribute(String name) {
        return (T) attributes.get(name);
    }

    public void setAttribute(String name, Serializable value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public Collection<String> getAttributeNames() {
        return attributes.keySet();
    }

    /** Grants a permission (target such as "entity:op" or a specific permission name). */
    public void addPermission(String target) {
        permissions.add(target);
    }

    /** A system session may do everything; others what was granted to them. */
    public boolean isPermitted(String target) {
        return system || !denied.contains(target) && (permissions.contains(target) || permissions.contains(ALL_PERMISSIONS));
    }

    /** The targets explicitly revoked from the session's joined role. */
    protected final Set<String> denied = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Permission of a kind, e.g. (ENTITY_OP, "df$Doc:update"). */
    public boolean isPermitted(com.telsaria.cuba.security.entity.PermissionType type, String target) {
        return isPermitted(type.name() + ":" + target);
    }

    /** Whether the operation on entities of the class is permitted, as {@code Security.isEntityOpPermitted} asks. */
    public boolean isEntityOpPermitted(com.telsaria.chile.core.model.MetaClass metaClass,
                                       com.telsaria.cuba.security.entity.EntityOp entityOp) {
        return isPermitted(com.telsaria.cuba.security.entity.PermissionType.ENTITY_OP,
                metaClass.getName() + ":" + entityOp.getId());
    }

    public boolean isSpecificPermitted(String name) {
        return isPermitted(name);
    }

    /** The row-level constraints of the user's access group, by entity name. */
    protected Map<String, List<com.telsaria.cuba.security.entity.Constraint>> constraints = new ConcurrentHashMap<>();

    public void addConstraint(com.telsaria.cuba.security.entity.Constraint constraint) {
        constraints.computeIfAbsent(constraint.getEntityName(), k -> new java.util.concurrent.CopyOnWriteArrayList<>())
                .add(constraint);
    }

    /** The constraints on entities of that name (empty when there are none). */
    public List<com.telsaria.cuba.security.entity.Constraint> getConstraints(String entityName) {
        return Collections.unmodifiableList(constraints.getOrDefault(entityName, Collections.emptyList()));
    }

    @Override
    public String toString() {
        return id + " [" + (user == null ? null : user.getLogin()) + "]";
    }

    /** The permissions granted to this session (a client tier's copy of the session takes them over). */
    public Set<String> getPermissions() {
        return Collections.unmodifiableSet(permissions);
    }
}
