/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.security.entity.UserSessionEntity;
import com.telsaria.cuba.security.global.UserSession;

import javax.annotation.Nullable;
import java.util.Collection;
import java.util.UUID;

/** The middleware's registry of the live user sessions. */
public interface UserSessionsAPI {

    String NAME = "cuba_UserSessions";

    void add(UserSession session);

    void remove(UserSession session);

    @Nullable
    UserSession get(UUID id);

    /** The session of that id; with propagate, its last-used time is set to now. */
    @Nullable
    UserSession getAndRefresh(UUID id, boolean propagate);

    /** The live sessions as entities for lists (login, user name, address, since, last used). */
    Collection<UserSessionEntity> getUserSessionInfo();
}
