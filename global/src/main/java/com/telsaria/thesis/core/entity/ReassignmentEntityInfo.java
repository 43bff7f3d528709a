/*
 * Holds one reassignable item for display: the target entity, its number and name, the user it is
 * reassigned to, the roles that user holds on it, and several flags. Each setter fires a
 * property-change event only when the value really changes. getRolesName and getTypeName are
 * computed meta-properties that build display text from the roles and from localized messages.
 * Equality is decided by comparing meta-properties through the metadata, skipping a fixed
 * exclusion list. Instances can belong to a ReassignmentGroup and can link to other instances
 * through dependentInfo.
 */
package com.telsaria.thesis.core.entity;

import com.google.common.collect.ImmutableSet;
import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

@MetaClass(name = "tm$ReassignmentEntityInfo")
@SystemLevel
public class ReassignmentEntityInfo extends AbstractNotPersistentEntity implements CubaEnhanced {
    /**
     * Prefix of the main-message keys looked up in getTypeName. The key is either prefix + type
     * or, for template instances, prefix + class simple name + type; for example, type "Sign" on a
     * non-template entity gives "reassignmentForm.Sign".
     */
    private static final String REASSIGNMENT_FORM = "reassignmentForm.";

    private static final long serialVersionUID = -1L;
    @MetaProperty
    protected String action;
    /**
     * Nullable with no default; excluded from equals, so toggling it never changes equality.
     */
    @MetaProperty
    protected Boolean check;
    /**
     * Defaults to true; excluded from equals.
     */
    @MetaProperty
    protected Boolean active = true;
    /**
     * Unboxed directly in getRolesName, so it must not be null when that method runs.
     */
    @MetaProperty
    protected Boolean byOwner = false;
    @MetaProperty
    protected Boolean byCardRole = false;
    /**
     * Also unboxed in getRolesName; when true, it suppresses the owner label even if byOwner is
     * true.
     */
    @MetaProperty
    protected Boolean cancelled = false;
    /**
     * Used as the message key, or the key suffix, in getTypeName.
     */
    @MetaProperty
    protected String type;
    /**
     * Starts as an empty set because getRolesName iterates it without a null check; excluded from
     * equals.
     */
    @MetaProperty
    protected Set<EntityRole> roles = new HashSet<>();
    @MetaProperty
    protected String number;
    @MetaProperty
    protected String name;
    @MetaProperty
    protected User reassignmentUser;
    @MetaProperty
    protected BaseUuidEntity entity;
    @MetaProperty
    protected ReassignmentGroup reassignmentGroup;

    /**
     * Has no initializer, so it stays null until set; unlike roles, it is compared in equals.
     */
    @MetaProperty
    protected Set<ReassignmentEntityInfo> dependentInfo;

    public Boolean getCheck() {
        return check;
    }

    /**
     * Reads the old value through the getter, assigns, then re-reads and calls propertyChanged
     * only if propertyValueEquals reports a difference. Every setter in this class and in
     * ReassignmentGroup follows the same pattern.
     */
    public void setCheck(Boolean check) {
        Boolean oldValue = getCheck();
        this.check = check;
        Boolean newValue = getCheck();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("check", oldValue, newValue);
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        String oldValue = getType();
        this.type = type;
        String newValue = getType();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("type", oldValue, newValue);
        }
    }

    public Set<EntityRole> getRoles() {
        return roles;
    }

    public void setRoles(Set<EntityRole> roles) {
        Set<EntityRole> oldValue = getRoles();
        this.roles = roles;
        Set<EntityRole> newValue = getRoles();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("roles", oldValue, newValue);
        }
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        String oldValue = getNumber();
        this.number = number;
        String newValue = getNumber();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("number", oldValue, newValue);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldValue = getName();
        this.name = name;
        String newValue = getName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("name", oldValue, newValue);
        }
    }

    public User getReassignmentUser() {
        return reassignmentUser;
    }

    public void setReassignmentUser(User reassignmentUser) {
        User oldValue = getReassignmentUser();
        this.reassignmentUser = reassignmentUser;
        User newValue = getReassignmentUser();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("reassignmentUser", oldValue, newValue);
        }
    }

    public BaseUuidEntity getEntity() {
        return entity;
    }

    public void setEntity(BaseUuidEntity entity) {
        BaseUuidEntity oldValue = getEntity();
        this.entity = entity;
        BaseUuidEntity newValue = getEntity();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("entity", oldValue, newValue);
        }
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        Boolean oldValue = getActive();
        this.active = active;
        Boolean newValue = getActive();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("active", oldValue, newValue);
        }
    }

    public Set<ReassignmentEntityInfo> getDependentInfo() {
        return dependentInfo;
    }

    public void setDependentInfo(Set<ReassignmentEntityInfo> dependentInfo) {
        Set<ReassignmentEntityInfo> oldValue = getDependentInfo();
        this.dependentInfo = dependentInfo;
        Set<ReassignmentEntityInfo> newValue = getDependentInfo();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("dependentInfo", oldValue, newValue);
        }
    }

    public ReassignmentGroup getReassignmentGroup() {
        return reassignmentGroup;
    }

    public void setReassignmentGroup(ReassignmentGroup reassignmentGroup) {
        ReassignmentGroup oldValue = getReassignmentGroup();
        this.reassignmentGroup = reassignmentGroup;
        ReassignmentGroup newValue = getReassignmentGroup();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("reassignmentGroup", oldValue, newValue);
        }
    }

    public Boolean getByOwner() {
        return byOwner;
    }

    public void setByOwner(Boolean byOwner) {
        Boolean oldValue = getByOwner();
        this.byOwner = byOwner;
        Boolean newValue = getByOwner();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("byOwner", oldValue, newValue);
        }
    }

    public Boolean getByCardRole() {
        return byCardRole;
    }

    public void setByCardRole(Boolean byCardRole) {
        Boolean oldValue = getByCardRole();
        this.byCardRole = byCardRole;
        Boolean newValue = getByCardRole();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("byCardRole", oldValue, newValue);
        }
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        Boolean oldValue = getCancelled();
        this.cancelled = cancelled;
        Boolean newValue = getCancelled();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("cancelled", oldValue, newValue);
        }
    }

    /**
     * Resolves the Messages bean on every call and looks up the key in the message pack of the
     * runtime class.
     */
    protected String getMessages(String key) {
        Messages messages = AppBeans.get(Messages.class);
        return messages.getMessage(this.getClass(), key);
    }

    @MetaProperty
    public String getRolesName() {
        StringBuilder roleNameBuilder = new StringBuilder();
        // The owner label is added only for an owner whose reassignment is not cancelled.
        if (getByOwner() && !cancelled) {
            roleNameBuilder.append(AppBeans.get(Messages.class)
                    .getMessage(this.getClass(), "ReassignmentEntityInfo.OwnerRole")).append(",\n");
        }

        for (EntityRole entityRole : roles) {


            CardRole cardRole = entityRole.getCardRole();
            if (cardRole != null) {

                // skip process roles that are already listed
                List<String> tokenStr = Arrays.asList(roleNameBuilder.toString().split(",\n"));
                // Duplicates are detected by re-splitting the text built so far. Only process-role
                // names are deduplicated this way, and they are also checked against the owner
                // label and against plain role names already added. For example, two card roles on
                // process role "Initiator" plus a plain role "Reader" give "Initiator,\nReader".
                if (!tokenStr.contains(cardRole.getProcRole().getName()))
                    roleNameBuilder.append(cardRole.getProcRole().getName()).append(",\n");
            } else {

                // Roles without a card role are appended by their own role name, with no duplicate
                // check.
                roleNameBuilder.append(entityRole.getRoleName()).append(",\n");
            }
        }
        // Removes the trailing two-character separator. An empty builder stays empty, so the
        // result is "" when there is neither an owner label nor any roles.
        if (roleNameBuilder.length() > 2)
            roleNameBuilder.delete(roleNameBuilder.length() - 2, roleNameBuilder.length());
        return roleNameBuilder.toString();
    }

    @MetaProperty
    public String getTypeName() {
        // Looks up a main message first. For template instances the key includes the entity's
        // class name, so the same type can be labeled differently per entity class.
        Messages messages = AppBeans.get(Messages.NAME);
        Metadata metadata = AppBeans.get(Metadata.NAME);
        BaseUuidEntity entity = getEntity();
        String type = getType();
        String typeName = null;
        try {
            // A null entity fails instanceof and takes the else branch. Only an explicit true from
            // isTemplateInstance selects the class-specific key.
            if (entity instanceof Templatable && BooleanUtils.isTrue(((Templatable) entity).isTemplateInstance())) {
                com.telsaria.chile.core.model.MetaClass effectiveMetaClass =
                        metadata.getExtendedEntities().getEffectiveMetaClass(entity.getClass());

                // The original meta class is preferred when the entity's class extends another
                // entity. This lets keys written for the base class match; the effective class
                // name is used when no original exists.
                com.telsaria.chile.core.model.MetaClass originalMetaClass =
                        metadata.getExtendedEntities().getOriginalMetaClass(effectiveMetaClass);
                String className = originalMetaClass == null
                        ? effectiveMetaClass.getJavaClass().getSimpleName()
                        : originalMetaClass.getJavaClass().getSimpleName();

                typeName = messages.getMainMessage(REASSIGNMENT_FORM + className + type);
            } else {
                typeName = messages.getMainMessage(REASSIGNMENT_FORM + type);
            }
        } catch (IllegalArgumentException | NullPointerException ignored) {
            typeName = "";
        }
        // The fallback looks up the type in the entity class's own message pack. This requires a
        // non-null entity at this point.
        if (StringUtils.isBlank(typeName)) {
            typeName = messages.getMessage(getEntity().getClass(), getType());
        }
        return typeName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ReassignmentEntityInfo info = (ReassignmentEntityInfo) o;

        // The excluded properties are identity and UI-state fields, so two infos for the same item
        // compare equal regardless of selection, activity, or roles.
        ImmutableSet<String> exclude = ImmutableSet.<String>builder().add
                ("uuid",
                        "active",
                        "check", "byOwner", "byCardRole", "roles").build();
        com.telsaria.chile.core.model.MetaClass metaClass = this.getMetaClass();
        Collection<com.telsaria.chile.core.model.MetaProperty> properties = metaClass.getProperties();

        for (com.telsaria.chile.core.model.MetaProperty metaProperty : properties) {
            if (!exclude.contains(metaProperty.getName())) {
                Object value = this.getValue(metaProperty.getName());
                Object oValue = info.getValue(metaProperty.getName());

                if (value != null ? !value.equals(oValue) : oValue != null)
                    return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Every field hashed here is also compared in equals.
        int result = 0;
        // Combines the four fields with multiplier 31, with a null field contributing 0; all four
        // null gives 0.
        result = 31 * result + (number != null ? number.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (reassignmentUser != null ? reassignmentUser.hashCode() : 0);
        result = 31 * result + (entity != null ? entity.hashCode() : 0);

        return result;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        String oldValue = getAction();
        this.action = action;
        String newValue = getAction();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("action", oldValue, newValue);
        }
    }
}
