/*
 * Persistent log entry for mobile client actions that records the user who performed them,
 * building on a creatable entity with a UUID.
 */
package com.telsaria.thesis.core.entity.mobile;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.BaseCreatableUuidEntity;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Table(name = "TS_MOBILE_CLIENT_ACTION_LOG")
@Entity(name = "ts$MobileClientActionLog")
public class MobileClientActionLog extends BaseCreatableUuidEntity {
    private static final long serialVersionUID = 21455798978463097L;

    /**
     * Lazy fetching loads the user only when it is first accessed. A detached instance must have
     * the user loaded beforehand.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
