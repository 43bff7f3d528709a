/* Stand-in for the framework (cuba core tier): stored query results, written from the project's callers. */
package com.telsaria.cuba.core.app.queryresults;

import com.telsaria.cuba.core.app.QueryResultsService;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import java.util.List;
import java.util.UUID;

/** {@link QueryResultsService} of the core tier: the ids stored by the {@link QueryResultsManagerAPI}. */
@Service(QueryResultsService.NAME)
public class QueryResultsServiceBean implements QueryResultsService {

    @Inject
    protected QueryResultsManagerAPI queryResultsManager;

    @Override
    public void insert(int queryKey, List<UUID> idList) {
        queryResultsManager.insert(queryKey, idList);
    }
}
