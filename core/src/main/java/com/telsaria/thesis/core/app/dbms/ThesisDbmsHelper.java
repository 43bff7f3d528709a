/*
 * Static helpers for running entity queries under a limit on bound parameters, and for turning
 * native query results into UUIDs, Longs and lists. The central path takes a native query that
 * returns IDs and converts its rows to UUIDs. It then loads the matching entities with a JPQL IN
 * query, split into batches sized from a per-DBMS parameter limit. It can also reorder the loaded
 * entities to match the ID order. The remaining methods join enum IDs into strings or lists.
 */
package com.telsaria.thesis.core.app.dbms;

import com.google.common.collect.Streams;
import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.persistence.DbmsType;
import com.telsaria.thesis.core.app.dbms.BatchQuerySupplier.BatchQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;

public class ThesisDbmsHelper {

    /**
     * Reads the limit from the application property thesis.dbmsMaxParamsCount followed by the
     * current DBMS type. Any value that Integer.parseInt rejects falls back to 100.
     */
    public static int getMaxQueryParameters() {
        int maxParamsCount = -1;
        String dbmsType = DbmsType.getType();

        try {
            maxParamsCount = Integer.parseInt(AppContext.getProperty("thesis.dbmsMaxParamsCount." + dbmsType));
        } catch (NumberFormatException e) {
            maxParamsCount = 100;
        }
        return maxParamsCount;
    }

    public static <T> List<T> getEntityIdsQueryBatchedResultList(EntityManager em,
                                                                 Function<BatchQuerySupplier, BatchQuery<T>> querySupplier,
                                                                 String idsParam, List<?> ids) {
        // The default batch size leaves room for the parameters already bound on the query plus
        // one. For example, a limit of 100 and 2 bound values allow 97 IDs per batch.
        return getEntityIdsQueryBatchedResultList(em, querySupplier, idsParam, ids, q -> getMaxQueryParameters() - q.getParamsCount() - 1);
    }

    /**
     * The query builder is applied once to measure its bound parameters and again for each batch.
     * Each query it returns is used for exactly one execution with the IDs bound under idsParam.
     */
    public static <T> List<T> getEntityIdsQueryBatchedResultList(EntityManager em,
                                                                 Function<BatchQuerySupplier, BatchQuery<T>> querySupplier,
                                                                 String idsParam, List<?> ids,
                                                                 Function<BatchQuery<T>, Integer> batchSizeSupplier) {
        // An empty ID list returns a new empty list without building a query.
        if (ids.isEmpty()) return new ArrayList<>();

        BatchQuerySupplier batchSupplier = new BatchQuerySupplier(em);
        BatchQuery<T> query = querySupplier.apply(batchSupplier);
        Integer batchSize = batchSizeSupplier.apply(query);

        // When all IDs fit, the measuring query itself runs once with the whole list.
        if (ids.size() <= batchSize) {
            return query.setParameter(idsParam, ids).getResultList();
        }

        List<T> resultList = new ArrayList<>();

        // Example: 250 IDs with a batch size of 97 run three queries over index ranges 0-97,
        // 97-194 and 194-250, and the results are appended in batch order.
        for (int startIdx = 0; startIdx < ids.size(); startIdx += batchSize) {
            int endIdx = Math.min(ids.size(), startIdx + batchSize);

            query = querySupplier.apply(batchSupplier);
            query.setParameter(idsParam, ids.subList(startIdx, endIdx));
            resultList.addAll(query.getResultList());
        }
        return resultList;
    }

    @Nullable
    public static UUID getUUIDfromNativeResultVal(@Nullable Object val) {
        if (val instanceof String) {
            return UuidProvider.fromString(((String) val));
        } else return (UUID) val;
    }

    @SuppressWarnings("unchecked")
    public static Map<UUID, List<UUID>> convertNativeResultPairsToGroupedUUID(@Nullable List<Object[]> nativeResultPairs) {
        if (nativeResultPairs != null) {
            HashMap<UUID, List<UUID>> ids = new HashMap<>();

            for (Object[] row : nativeResultPairs) {
                UUID firstId = getUUIDfromNativeResultVal(row[0]);
                UUID secondId = getUUIDfromNativeResultVal(row[1]);
                if (!ids.containsKey(firstId)) {
                    List<UUID> list = new ArrayList<>();
                    if (secondId != null) {
                        list.add(secondId);
                    }
                    ids.put(firstId, list);
                } else if (secondId != null) {
                    ids.get(firstId).add(secondId);
                }
            }
            return ids;
        }

        return Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    public static List<UUID> convertNativeResultListToUUID(@Nullable List nativeResultList) {
        if (nativeResultList != null) {
            List<UUID> ids = new ArrayList<>(nativeResultList.size());

            for (Object idObj : nativeResultList) {
                if (idObj instanceof String) {
                    ids.add(UuidProvider.fromString((String) idObj));
                } else ids.add((UUID) idObj);
            }
            return ids;
        }
        return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    public static List<UUID> getEntityIdsByNativeQuery(Query nativeIdsQuery) {
        List idsResult = nativeIdsQuery.getResultList();
        if (CollectionUtils.isNotEmpty(idsResult)) {
            return convertNativeResultListToUUID(idsResult);
        } else return Collections.emptyList();
    }

    public static <T extends Entity> List<T> getBatchedResultListByNativeEntityIdsQuery(EntityManager em,
                                                                                        Query nativeIdsQuery, Class<T> entityClass,
                                                                                        String viewName) {
        return getBatchedResultListByNativeEntityIdsQuery(em, nativeIdsQuery, entityClass, viewName, false);
    }

    public static <T extends Entity> List<T> getBatchedResultListByNativeEntityIdsQuery(EntityManager em,
                                                                                        Query nativeIdsQuery, Class<T> entityClass,
                                                                                        String viewName, boolean retainSortOrder) {
        List<UUID> ids = getEntityIdsByNativeQuery(nativeIdsQuery);

        if (CollectionUtils.isNotEmpty(ids)) {
            // The entity name comes from metadata and is spliced into the JPQL text.
            String entityName = AppBeans.get(Metadata.class).getClass(entityClass).getName();

            // The query has no ORDER BY, so results follow batch order rather than ID order unless
            // retainSortOrder is set.
            List<T> result = getEntityIdsQueryBatchedResultList(em, entityManager ->
                            entityManager.createQuery("select e from " + entityName + " e where e.id in :ids ", entityClass)
                                    .setViewName(viewName),
                    "ids",
                    ids);

            if (retainSortOrder) {
                result = sortBatchedResultListByEntityIdsList(result, ids);
            }
            return result;
        } else return Collections.emptyList();
    }

    /**
     * Maps each ID to its position and sorts by it. An entity whose ID is missing from the list
     * gets ids.size() and goes last, and with duplicate IDs the later position wins. Example: ids
     * [a,b,c] and results [c,x,a] give [a,c,x].
     */
    public static <T extends Entity> List<T> sortBatchedResultListByEntityIdsList(List<T> batchedResultList, List<UUID> ids) {
        Map<UUID, Integer> order = new HashMap<>(ids.size());
        ListIterator<UUID> iterator = ids.listIterator();
        while (iterator.hasNext()) {
            order.put(iterator.next(), iterator.previousIndex());
        }
        return batchedResultList.stream().sorted(Comparator.comparingInt(o -> {
                    Integer orderNum = order.get(o.getId());
                    return orderNum != null ? orderNum : ids.size();
                })
        ).collect(Collectors.toList());
    }


    /**
     * Writes each enum's integer ID, with the delimiter only between items. IDs 1 and 3 with ","
     * give "1,3", and no enums give an empty string.
     */
    public static String joinEnumIdsToString(CharSequence delimiter, Iterable<? extends EnumClass<Integer>> enums) {
        StringBuilder sb = new StringBuilder();
        Iterator<? extends EnumClass<Integer>> enumsIterator = enums.iterator();

        while (enumsIterator.hasNext()) {
            sb.append(enumsIterator.next().getId());
            if (enumsIterator.hasNext()) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    public static String joinEnumIdsToString(Iterable<? extends EnumClass<Integer>> enums) {
        return joinEnumIdsToString(",", enums);
    }

    /**
     * Collects the integer IDs in iteration order.
     */
    public static List<Integer> joinEnumIdsToList(Iterable<? extends EnumClass<Integer>> enums) {
        return Streams.stream(enums).map(o -> o.getId()).collect(Collectors.toList());
    }

    @Nullable
    public static Long getLongFromNativeResult(@Nullable Object valueResult) {
        if (valueResult != null) {
            if (valueResult instanceof Long) {
                return ((Long) valueResult);
            } else if (valueResult instanceof Integer) {
                return Long.valueOf(((Integer) valueResult));
            } else if (valueResult instanceof BigDecimal) {
                return ((BigDecimal) valueResult).longValue();
            }
        }
        return null;
    }

}
