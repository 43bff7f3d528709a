/*
 * Persists one JPA row per connection to an external document editing session. Each row links the
 * session, the connecting user, an optional substituted user and the platform user session UUID.
 * The connection state is held as an integer column and exposed as an EdeConnectionState enum
 * through its accessors.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.enums.EdeConnectionState;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity(name = "ts$ExternalDocEditingConnection")
@Table(name = "TS_EDE_CONNECTION")
public class ExternalDocEditingConnection extends StandardEntity {

    static final long serialVersionUID = 7949978601697364787L;

    /**
     * Lazy fetch: the session, user and substitutedUser references are loaded only when first
     * accessed, not together with the connection row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SESSION_ID")
    protected ExternalDocEditingSession session;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_USER_ID")
    protected User substitutedUser;

    /**
     * Stores the enum's id rather than the enum itself. The setter writes connectionState.getId()
     * and the getter maps it back with EdeConnectionState.fromId, and null stays null in both
     * directions.
     */
    @Column(name = "CONNECTION_STATE")
    protected Integer connectionState;

    @Column(name = "USER_SESSION_ID")
    protected UUID userSessionId;

    public ExternalDocEditingSession getSession() {
        return session;
    }

    public void setSession(ExternalDocEditingSession session) {
        this.session = session;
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

    public void setConnectionState(EdeConnectionState connectionState) {
        this.connectionState = connectionState == null ? null : connectionState.getId();
    }

    public EdeConnectionState getConnectionState() {
        return connectionState == null ? null : EdeConnectionState.fromId(connectionState);
    }

    public UUID getUserSessionId() {
        return userSessionId;
    }

    public void setUserSessionId(UUID userSessionId) {
        this.userSessionId = userSessionId;
    }
}
