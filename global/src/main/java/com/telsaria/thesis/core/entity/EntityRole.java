/*
 * EntityRole is a non-persistent metadata entity that ties some UUID entity to a workflow card
 * role and a role name. Each setter fires propertyChanged only when the value actually changes.
 * Equality and hashing are based on the values of the three fields, not on identity.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.workflow.core.entity.CardRole;

@MetaClass(name = "tm$EntityRole")
@SystemLevel
public class EntityRole extends AbstractNotPersistentEntity implements CubaEnhanced {

    /**
     * Any BaseUuidEntity can be held here; being non-persistent, it maps to no column.
     */
    @MetaProperty
    protected BaseUuidEntity entity;

    @MetaProperty
    protected CardRole cardRole;

    @MetaProperty
    protected String roleName;

    public CardRole getCardRole() {
        return cardRole;
    }

    public void setCardRole(CardRole cardRole) {
        CardRole oldValue = getCardRole();
        this.cardRole = cardRole;
        CardRole newValue = getCardRole();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("cardRole", oldValue, newValue);
        }
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        String oldValue = getRoleName();
        this.roleName = roleName;
        String newValue = getRoleName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("roleName", oldValue, newValue);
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
            propertyChanged("entity", oldValue, newValue);
        }
    }

    /**
     * Matching is on the exact runtime class, so a subclass instance is never equal to a plain
     * EntityRole. Because the compared fields are mutable, an instance changed after it is placed
     * in a hash-based collection can no longer be found there.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityRole that = (EntityRole) o;

        if (cardRole != null ? !cardRole.equals(that.cardRole) : that.cardRole != null) return false;
        if (entity != null ? !entity.equals(that.entity) : that.entity != null) return false;
        if (roleName != null ? !roleName.equals(that.roleName) : that.roleName != null) return false;

        return true;
    }

    /**
     * With entity and cardRole both null and roleName "x", the steps give 0, then 31*0+0=0, then
     * 31*0+"x".hashCode(), so the result is "x".hashCode(). An instance with all three fields null
     * hashes to 0.
     */
    @Override
    public int hashCode() {
        int result = entity != null ? entity.hashCode() : 0;
        result = 31 * result + (cardRole != null ? cardRole.hashCode() : 0);
        result = 31 * result + (roleName != null ? roleName.hashCode() : 0);
        return result;
    }
}
