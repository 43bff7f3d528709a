/*
 * Extends UserSessionEntity as the non-persistent meta-class sec$UserSessionEntity with two plain
 * meta-properties, a User and a String type. Each setter stores the new value in the field and
 * calls propertyChanged with the old and new values only when InstanceUtils.propertyValueEquals
 * reports them different.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserSessionEntity;

@com.telsaria.chile.core.annotations.MetaClass(name = "sec$UserSessionEntity")
@Extends(UserSessionEntity.class)
public class ThesisUserSessionEntity extends UserSessionEntity implements CubaEnhanced {

    @com.telsaria.chile.core.annotations.MetaProperty
    private User user;

    @com.telsaria.chile.core.annotations.MetaProperty
    private String type;

    public User getUser() {
        return user;
    }

    /**
     * A user equal to the current one, as judged by propertyValueEquals, raises no event.
     */
    public void setUser(User user) {
        User oldValue = getUser();
        this.user = user;
        User newValue = getUser();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("user", oldValue, newValue);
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
}
