/*
 * Runs a full-text search for an entity and stores the matching entity ids in SYS_QUERY_RESULT,
 * keyed by the current user session id and a caller-chosen filter key. doFilterSearch times the
 * search and deletes the previous rows for that session and key. It then inserts the new ids in
 * batches inside one transaction. Hit-info lookups go straight to the FTS manager.
 */
package com.telsaria.thesis.core.filter;

import com.telsaria.bali.db.QueryRunner;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.thesis.core.entity.filter.FtsHitInfo;
import com.telsaria.thesis.core.entity.filter.FtsResultHitInfo;
import com.telsaria.thesis.core.entity.filter.ThesisFtsFilterResult;
import com.telsaria.thesis.core.fts.ThesisFtsManagerAPI;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(FilterResultsManagerAPI.NAME)
public class FilterResultsManager implements FilterResultsManagerAPI {

    @Inject
    Persistence persistence;

    @Inject
    protected ThesisFtsManagerAPI manager;

    @Inject
    UserSessionSource userSessionSource;

    /**
     * Ids sent per JDBC batch. For example, 250 ids go out as batches of 100, 100 and 50.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * Checked before each search: a non-blank entry for the filter key makes doFilterSearch return
     * null without searching.
     */
    Map<Integer, String> recentFilterMap = new LinkedHashMap<>();
    private Log log = LogFactory.getLog(getClass());

    @Override
    public ThesisFtsFilterResult doFilterSearch(String searchString, String entityName, int filterKey) {

        // Blank input yields null rather than an empty result, so callers must handle null.
        if (StringUtils.isBlank(searchString))
            return null;

       if (recentFilterMap.containsKey(filterKey) && StringUtils.isNotBlank(recentFilterMap.get(filterKey)))
            return null;

        StopWatch watch = new StopWatch();
        watch.start();

        // The search string is lower-cased for the search and for the log line.
        ThesisFtsFilterResult searchResult = manager.lightSearch(searchString.toLowerCase(), entityName);

        watch.stop();
        log.info("FTS time: " + watch.getTime() + "ms, entity: " + entityName + ", search: " + searchString.toLowerCase());

        // Old rows for this session and key are removed first, so the table holds only the latest
        // ids. The delete uses its own connection from the data source, not the transaction opened
        // by insert.
        delete(filterKey);

        watch.reset();
        watch.start();
        insert(searchResult.getEntityIds(), filterKey);
        watch.stop();

        log.info("The inserting took time: " + watch.getTime() + "ms");

        return searchResult;
    }

    protected void delete(int filterKey)  {
        UUID userSessionId = userSessionSource.getUserSession().getId();
        long start = System.currentTimeMillis();
        String logMsg = "Delete filter results for " + userSessionId + " / " + filterKey;
        log.debug(logMsg);

        // Any SQLException is wrapped in a RuntimeException, so the whole search call fails.
        String sql = "delete from SYS_QUERY_RESULT where SESSION_ID = '" + userSessionId + "' and QUERY_KEY = " + filterKey;
        QueryRunner runner = new QueryRunner(persistence.getDataSource());
        try {
            runner.update(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        log.debug("Done in " + (System.currentTimeMillis() - start) + "ms : " + logMsg);
    }

    private void insert(Set<UUID> entityIds, int filterKey) {
        UUID userSessionId = userSessionSource.getUserSession().getId();
        long start = System.currentTimeMillis();
        String logMsg = "Insert " + entityIds.size() + " filter results for " + userSessionId + " / " + filterKey;
        log.info(logMsg);

        // Every batch runs on this transaction's connection, so all inserts commit together. If a
        // batch throws, commit is skipped and tx.end in finally ends the transaction.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            DbTypeConverter converter = persistence.getDbTypeConverter();
            // Session id and filter key are written into the SQL text. Only the entity id remains
            // a bound parameter, typed as OTHER.
            String sql = "insert into SYS_QUERY_RESULT (SESSION_ID, QUERY_KEY, ENTITY_ID) values ('"
                    + userSessionId + "', '" + filterKey + "', ?)";
            QueryRunner runner = new QueryRunner();
            try {
                Iterator<UUID> it = entityIds.iterator();
                final int paramTypes[] = new int[] { Types.OTHER };

                // i only counts passes while the shared iterator supplies the values. Each pass
                // takes at most BATCH_SIZE ids, so 250 ids give three passes.
                for (int i = 0; i < entityIds.size(); i += BATCH_SIZE) {
                    List<Object> tempParams = new ArrayList<>(BATCH_SIZE);
                    for (int j = 0; it.hasNext() && j < BATCH_SIZE; j++) {
                        // Each UUID is converted to the database type converter's SQL object
                        // before binding.
                        tempParams.add(converter.getSqlObject(it.next()));
                    }
                    // One row per id with a single column, the shape the batch call takes.
                    Object[][] params = new Object[tempParams.size()][1];
                    for (int i1 = 0; i1 < tempParams.size(); i1++)
                        params[i1][0] = tempParams.get(i1);
                    runner.batch(em.getConnection(), sql, params, paramTypes);
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

            log.info("Done in " + (System.currentTimeMillis() - start) + "ms: " + logMsg);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public FtsHitInfo getHitInfo(String searchString, Integer docId) {
        return manager.getHitInfo(searchString, docId);
    }

    @Override
    public FtsResultHitInfo getResultHitInfo(String searchString, UUID id) {
        return manager.getResultHitInfo(searchString, id);
    }
}
