/*
 * Keeps per-entity statistics with an extra search picker threshold on top of the inherited
 * persistence manager. enterStatistics lets the parent store the standard fields, then reloads the
 * row as a ThesisEntityStatistics in a transaction to set the threshold.
 * isSubstituteLookupFieldBySearchFieldNeeded reads the inherited statistics cache and compares the
 * instance count with that threshold. updateEntityStatisticsInstances reconciles every stored
 * statistics row with a configuration map in one transaction, then flushes the statistics cache.
 */
package com.telsaria.thesis.core.app.persistence;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.PersistenceManager;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.EntityStatistics;
import com.telsaria.thesis.core.app.entitystatisticsconfig.EntityStatisticsConfig;
import com.telsaria.thesis.core.entity.ThesisEntityStatistics;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides API for manipulation with entities.
 * <p/>
 * Extends the standard functionality with a search picker field threshold setting for each metaclass.
 * These settings are used to determine the need to search by pickers depending on the number of instances.
 * <ul>
 * <li>searchPickerFieldThreshold - the number of existing entities above which the search will
 * be on the picker and otherwise - on the dropdown
 * <li>lookupScreenThreshold - set to searchPickerFieldThreshold + 1 when statistics are updated from configuration
 * </ul>
 */
@SuppressWarnings("unused")
public class ThesisPersistenceManager extends PersistenceManager implements ThesisPersistenceManagerAPI {

    /**
     * Used for the debug lines written when a statistics row is removed, updated or created.
     */
    protected Log log = LogFactory.getLog(ThesisPersistenceManager.class);

    /**
     * Add a new statistics and set its search picker field threshold.<br/>
     * Do not call this method directly from client tier.
     */
    public synchronized EntityStatistics enterStatistics(final String name,
                                                         final Long instanceCount,
                                                         final Integer fetchUI,
                                                         final Integer maxFetchUI,
                                                         final Integer lazyCollectionThreshold,
                                                         final Integer lookupScreenThreshold,
                                                         final Integer searchPickerFieldThreshold) {
        // The parent stores the standard fields first; its returned object is used only for the id
        // that reloads the row below.
        EntityStatistics entityStatistics =
                super.enterStatistics(name, instanceCount, fetchUI, maxFetchUI, lazyCollectionThreshold,
                        lookupScreenThreshold);

        // The row is reloaded by id inside a transaction so the threshold is set on a managed
        // ThesisEntityStatistics instance. If no row is found, nothing is set and null is returned
        // instead of the parent's object.
        return persistence.getTransaction().execute((Transaction.Callable<EntityStatistics>)
                em -> {
                    ThesisEntityStatistics reloadedEntityStatistics =
                            em.find(ThesisEntityStatistics.class, entityStatistics.getId());
                    if (reloadedEntityStatistics != null) {
                        reloadedEntityStatistics.setSearchPickerFieldThreshold(searchPickerFieldThreshold);
                    }
                    return reloadedEntityStatistics;
                });
    }

    /**
     * Returns true only when cached statistics exist, have an instance count and a threshold, and
     * the count is strictly greater; e.g. 500 instances against a threshold of 500 gives false,
     * 501 gives true. Any missing value gives false.
     */
    public boolean isSubstituteLookupFieldBySearchFieldNeeded(String entityName) {
        // The cast requires each cached entry to be a ThesisEntityStatistics; another type would
        // throw ClassCastException.
        ThesisEntityStatistics es = (ThesisEntityStatistics) getStatisticsCache().get(entityName);
        if (es == null || es.getInstanceCount() == null) {
            return false;
        } else {
            Integer threshold = es.getSearchPickerFieldThreshold();
            return threshold != null && es.getInstanceCount() > threshold;
        }
    }

    /**
     * Calls the inherited per-entity refresh for each name currently in the statistics cache;
     * entities with no cached entry are not refreshed.
     */
    @Override
    public void refreshEntityStatisticsForExistingEntity() {
        for (String metaClassName:getStatisticsCache().keySet()) {
            refreshStatisticsForEntity(metaClassName);
        }
    }

    /**
     *Update default searchPickerFieldThreshold and lookupScreenThreshold for EntityStatistics
     *
     * @param configMap Map of default values.
     */
    public String updateEntityStatisticsInstances(Map<String, EntityStatisticsConfig> configMap) {
        // Gets one line for each removed, updated or created row; the joined text is the return
        // value.
        StringBuilder resultMessage = new StringBuilder();

        // The transaction is created before the entity manager is taken so the manager works
        // inside it; end() in the finally block closes it whether or not commit was reached.
        Transaction tx = persistence.createTransaction();
        EntityManager em = persistence.getEntityManager();
        try {
            // Loads every stored statistics row, including those whose names the map does not
            // mention.
            List<ThesisEntityStatistics> existsEntityStatisticsList =
                    em.createQuery("select es from ts$EntityStatistics es", ThesisEntityStatistics.class)
                            .getResultList();

            //Remove or update existing ThesisEntityStatistics
            List<String> existsMetaClassNames = Lists.newArrayList();
            for (ThesisEntityStatistics existsEntityStatistics : existsEntityStatisticsList) {
                // A row is removed when the map has no entry for its name or the entry disables
                // the override; a null flag counts as not disabled because BooleanUtils.isTrue
                // returns false for null.
                if (configMap.get(existsEntityStatistics.getName()) == null
                        || BooleanUtils.isTrue(configMap.get(existsEntityStatistics.getName()).getDisableLookupFieldOverride())) {
                    em.remove(existsEntityStatistics);
                    log.debug("Remove statistics for metaclass " + existsEntityStatistics.getName());
                    resultMessage.append("Remove statistics for metaclass ").append(existsEntityStatistics.getName()).append("\n");
                } else if (!Objects.equals(existsEntityStatistics.getSearchPickerFieldThreshold(),
                        configMap.get(existsEntityStatistics.getName()).getSearchPickerFieldThreshold())) {
                    // Reached only for a changed threshold; Objects.equals treats two nulls as
                    // equal, so a matching value leaves the row and the message alone. The lookup
                    // screen threshold follows as threshold plus one, e.g. 50 gives 51.
                    Integer searchPickerFieldThreshold = configMap.get(existsEntityStatistics.getName()).getSearchPickerFieldThreshold();
                    existsEntityStatistics.setSearchPickerFieldThreshold(searchPickerFieldThreshold);
                    existsEntityStatistics.setLookupScreenThreshold(searchPickerFieldThreshold + 1);
                    log.debug("Update statistics for metaclass " + existsEntityStatistics.getName());

                    resultMessage.append("Update statistics for metaclass ").append(existsEntityStatistics.getName()).append(" ")
                            .append("SearchPickerFieldThreshold=").append(existsEntityStatistics.getSearchPickerFieldThreshold())
                            .append("\n");
                }
                // Every loaded name is recorded, removed ones included, so the loop below creates
                // rows only for map keys that had no stored row.
                existsMetaClassNames.add(existsEntityStatistics.getName());
            }

            // Add new statistics
            for (String metaClassName : configMap.keySet()) {
                // A new row is made only for a map key with no stored row whose override is not
                // disabled; as in the update branch, its lookup screen threshold is the threshold
                // plus one.
                boolean disableLookupFieldOverride = BooleanUtils.isTrue(configMap.get(metaClassName).getDisableLookupFieldOverride());
                if (!existsMetaClassNames.contains(metaClassName) && !disableLookupFieldOverride) {
                    ThesisEntityStatistics thesisEntityStatistics = metadata.create(ThesisEntityStatistics.class);
                    thesisEntityStatistics.setName(metaClassName);
                    Integer searchPickerFieldThreshold = configMap.get(metaClassName).getSearchPickerFieldThreshold();
                    thesisEntityStatistics.setSearchPickerFieldThreshold(searchPickerFieldThreshold);
                    thesisEntityStatistics.setLookupScreenThreshold(searchPickerFieldThreshold + 1);
                    em.persist(thesisEntityStatistics);
                    log.debug("Create statistics for metaclass " + metaClassName);

                    resultMessage.append("Create statistics for metaclass ").append(thesisEntityStatistics.getName()).append(" ")
                            .append("SearchPickerFieldThreshold=")
                            .append(thesisEntityStatistics.getSearchPickerFieldThreshold())
                            .append("\n");
                }
            }

            // Removals, updates and inserts are committed together.
            tx.commit();
        } finally {
            tx.end();
        }

        // Reached only when no exception left the try block, so the cache is flushed after the
        // transaction has committed and ended.
        flushStatisticsCache();
        return resultMessage.toString();
    }
}
