/*
 * Counts registered, non-template, non-archived documents for each document-office kind and
 * returns one row per kind for a report. createReport builds a single wrapper from the parameter
 * map. The wrapper's constructor reads the optional from, to and organization filters and builds
 * one count query. That query then runs three times, once per kind code, each run in its own
 * transaction. Each row is a map holding a localized label under "kind" and the Long count under
 * "count".
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.entity.Organization;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service("thesis_DocOfficeReport")
public class DocOfficeReportBean implements DocOfficeReport {

    /**
     * Each result row map holds exactly these two keys.
     */
    private static final String KIND = "kind";
    private static final String COUNT = "count";

    @Override
    public List<Map<String, Object>> createReport(Map<String, Object> params) {
        Messages messages = AppBeans.get(Messages.class);
        List<Map<String, Object>> result = new ArrayList<>();
        // The wrapper is built once, so its query text and filter values are shared by all three
        // counts below.
        DocOfficeReportWrapper reportWrapper = createReportWrapper(params);

        // These codes are bound as the docOfficeDocKind parameter, and the counts pair with the
        // incoming, outgoing and internal labels in that order.
        long countI = reportWrapper.loadCountDocs("I");
        long countO = reportWrapper.loadCountDocs("O");
        long countT = reportWrapper.loadCountDocs("T");

        String incomingDocs = messages.getMessage("com.telsaria.thesis.core.report", "incomingDocs");
        String outgoingDocs = messages.getMessage("com.telsaria.thesis.core.report", "outgoingDocs");
        String internalDocs = messages.getMessage("com.telsaria.thesis.core.report", "internalDocs");

        Map<String, Object> incomingMap = new HashMap<>();
        incomingMap.put(KIND, incomingDocs);
        incomingMap.put(COUNT, countI);

        Map<String, Object> outgoingMap = new HashMap<>();
        outgoingMap.put(KIND, outgoingDocs);
        outgoingMap.put(COUNT, countO);

        Map<String, Object> internalMap = new HashMap<>();
        internalMap.put(KIND, internalDocs);
        internalMap.put(COUNT, countT);

        // Rows are added in a fixed order, so the report lists incoming, outgoing and internal
        // whatever their counts, zero included.
        result.add(incomingMap);
        result.add(outgoingMap);
        result.add(internalMap);
        return result;
    }

    /**
     * Hook for subclasses to supply a wrapper with other query text or filters; createReport uses
     * whatever this returns.
     */
    protected DocOfficeReportWrapper createReportWrapper(Map<String, Object> params) {
        return new DocOfficeReportWrapper(params);
    }

    protected static class DocOfficeReportWrapper {

        protected Date paramFrom;
        protected Date paramTo;
        protected Organization organization;
        protected String queryString;

        /**
         * An absent key gives null and drops its condition from the query; a value of another type
         * fails the cast with ClassCastException. The query text is fixed here from the filters as
         * they stand at construction.
         */
        public DocOfficeReportWrapper(Map<String, Object> params) {
            this.paramFrom = (Date) params.get("from");
            this.paramTo = (Date) params.get("to");
            this.organization = (Organization) params.get("organization");
            queryString = generateCountQuery();
        }

        /**
         * The base conditions keep only current-version, non-template, non-archived, registered
         * documents that have a registration date and the requested kind.
         */
        protected String generateCountQuery() {
            String query = "select count(d.id) from df$Doc d " +
                    "where d.versionOf is null " +
                    "and d.template = false " +
                    "and d.isArchivedDoc = false " +
                    "and d.docOfficeDocKind is not null " +
                    "and d.docOfficeDocKind = :docOfficeDocKind" +
                    " and d.registered = true and d.regDate is not null ";
            String otherConditions = "";
            if (paramFrom != null) {
                // The lower bound uses only the dateAfter macro, while the upper bound below
                // accepts dates equal to or before paramTo.
                otherConditions = "@dateAfter(d.regDate,:paramFrom)";
            }

            if (paramTo != null) {
                // A condition gets a leading " and " only when something comes before it. With
                // from and organization set, the tail becomes the dateAfter clause, then " and ",
                // then the organization name clause.
                otherConditions = otherConditions
                        + (StringUtils.isEmpty(otherConditions) ? "" : " and ")
                        + "(@dateEquals(d.regDate,:paramTo) or @dateBefore(d.regDate,:paramTo))";
            }

            if (organization != null) {
                otherConditions = otherConditions
                        + (StringUtils.isEmpty(otherConditions) ? "" : " and ")
                        + "d.organization.name=:organization";
            }
            // With no filters, otherConditions stays empty and the base query is returned
            // unchanged.
            query = query + (StringUtils.isEmpty(otherConditions) ? "" : " and ") + otherConditions;
            return query;
        }

        /**
         * Opens its own transaction for each call and ends it in finally even when the query
         * throws; nothing is committed, since the query only reads. Parameters are bound under the
         * same null checks used to build the text, so each named parameter in the query gets a
         * value.
         */
        protected Long loadCountDocs(String docOfficeDocKind) {
            Persistence persistence = AppBeans.get(Persistence.NAME);
            Transaction tx = persistence.createTransaction();
            try {
                EntityManager em = persistence.getEntityManager();

                Query query = em.createQuery(queryString);
                query.setParameter("docOfficeDocKind", docOfficeDocKind);

                if (paramFrom != null)  query.setParameter("paramFrom", paramFrom);
                if (paramTo != null) query.setParameter("paramTo", paramTo);
                // Matched by organization name, not id, so organizations that share a name are
                // counted together.
                if (organization != null) query.setParameter("organization", organization.getName());

                // count() yields a single Long, zero when no document matches.
                return (Long) query.getSingleResult();
            } finally {
                tx.end();
            }
        }
    }
}
