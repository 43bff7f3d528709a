/* Stand-in for the framework (cuba core tier): stored query results, written from the project's callers. */
package com.telsaria.cuba.core.app.queryresults;

import java.util.List;
import java.util.UUID;

/** Keeps the ids a search found under a key of the user session, to join them in later queries (sys$QueryResult). */
public interface QueryResultsManagerAPI {

    String NAME = "cuba_QueryResultsManager";

    /** Stores the ids under the query key for the current user session. */
    void insert(int queryKey, List<UUID> idList);

    /** Drops the ids kept for sessions that are no longer active (the scheduled task of the first start's init). */
    void deleteForInactiveSessions();
}
