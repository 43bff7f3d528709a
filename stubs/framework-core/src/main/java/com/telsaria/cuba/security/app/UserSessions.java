/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.security.entity.UserSessionEntity;
import com.telsaria.cuba.security.global.UserSession;
import org.springframework.stereotype.Component;

import javax.annotation.Nullable;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** {@link UserSessionsAPI} in the memory of this node, with the creation and last-use times of each session. */
@Component(UserSessionsAPI.NAME)
public class UserSessions implements UserSessionsAPI {

    protected static class SessionInfo {
        final UserSession session;
        final Date since = new Date();
        volatile Date lastUsed = new Date();

        SessionInfo(UserSession session) {
            this.session = session;
        }
    }

    protected final Map<UUID, SessionInfo> sessions = new ConcurrentHashMap<>();

    @Override
    public void add(UserSession session) {
        sessions.put(session.getId(), new SessionInfo(session));
    }

    @Override
    public void remove(UserSession session) {
        sessions.remove(session.getId());
    }

    @Nullable
    @Override
    public UserSession get(UUID id) {
        SessionInfo info = sessions.get(id);
        return info == null ? null : info.session;
    }

    @Nullable
    @Override
    public UserSession getAndRefresh(UUID id, boolean propagate) {
        SessionInfo info = sessions.get(id);
        if (info == null)
            return null;
        // This stub sets the last-used time only when propagate is true; the framework sets it on
        // every call and uses propagate only to send the change to other cluster nodes.
        if (propagate)
            info.lastUsed = new Date();
        return info.session;
    }

    @Override
    public Collection<UserSessionEntity> getUserSessionInfo() {
        List<UserSessionEntity> result = new ArrayList<>();
        for (SessionInfo info : sessions.values()) {
            UserSession session = info.session;
            UserSessionEntity entity = new UserSessionEntity();
            entity.setId(session.getId());
            entity.setLogin(session.getUser().getLogin());
            entity.setUserName(session.getUser().getName());
            entity.setAddress(session.getAddress());
            entity.setClientInfo(session.getClientInfo());
            result.add(entity);
        }
        return result;
    }
}
