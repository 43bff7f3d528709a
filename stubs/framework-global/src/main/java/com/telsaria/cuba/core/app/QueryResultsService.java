/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import java.util.List;
import java.util.UUID;

/** Stores ids found by a search under a key of the user session, for queries to join; implemented by the core tier. */
public interface QueryResultsService {

    String NAME = "cuba_QueryResultsService";

    void insert(int queryKey, List<UUID> idList);
}
