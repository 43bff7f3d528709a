/* Stand-in for the framework (cuba core tier): stored query results, written from the project's callers. */
package com.telsaria.cuba.core.app.queryresults;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.app.UserSessionsAPI;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Writes the ids to the SYS_QUERY_RESULT table (session id, query key, entity id). */
@Component(QueryResultsManagerAPI.NAME)
public class QueryResultsManager implements QueryResultsManagerAPI {

    @Inject
    protected Persistence persistence;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected UserSessionsAPI userSessions;

    @Override
    public void insert(int queryKey, List<UUID> idList) {
        UUID sessionId = userSessionSource.getUserSession().getId();
        List<Object[]> rows = new ArrayList<>(idList.size());
        for (UUID id : idList) {
            rows.add(new Object[]{sessionId, queryKey, id});
        }
        new JdbcTemplate(persistence.getDataSource()).batchUpdate(
                "insert into SYS_QUERY_RESULT (SESSION_ID, QUERY_KEY, ENTITY_ID) values (?, ?, ?)", rows);
    }

    @Override
    public void deleteForInactiveSessions() {
        JdbcTemplate jdbc = new JdbcTemplate(persistence.getDataSource());
        for (UUID sessionId : jdbc.queryForList("select distinct SESSION_ID from SYS_QUERY_RESULT", UUID.class)) {
            if (userSessions.get(sessionId) == null)
                jdbc.update("delete from SYS_QUERY_RESULT where SESSION_ID = ?", sessionId);
        }
    }
}
