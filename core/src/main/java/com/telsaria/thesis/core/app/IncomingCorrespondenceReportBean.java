/*
 * Builds the data rows of a report on registered incoming documents, counting how many documents
 * each sender sent and what share of the total that is. docsBand asks loadDocList for the matching
 * documents. loadDocList gets its JPQL text from buildQuery and then binds one parameter for each
 * condition buildQuery appended, so the two must test the same keys of params in the same way.
 * getCorrectDate clamps the date bounds before loadDocList widens them by a day. Every method
 * expects params to hold a collection, possibly empty, under "correspondent".
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Organization;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component("thesis_IncomingCorrespondenceReport")
public class IncomingCorrespondenceReportBean implements IncomingCorrespondenceReport {

    /**
     * Keeps only registered documents of office kind 'I'. Each condition below starts with its own
     * " and " so it can be appended directly, and names the parameter that loadDocList binds for
     * it.
     */
    protected static final String BASIC_QUERY =
            "select d from df$Doc d where d.docOfficeDocKind = 'I' and d.registered = true";
    protected static final String FROM_CONDITION =
            " and d.regDate > :paramFrom";
    protected static final String TO_CONDITION =
            " and d.regDate < :paramTo";
    protected static final String ORGANIZATION_CONDITION =
            " and d.organization.id = :paramOrg";
    protected static final String SENDER_CONDITION =
            " and d.docOfficeData.sender.id in :paramSender";


    @Override
    public List<Map<String, Object>> docsBand(Map<String, Object> params) {
        List<Doc> docs = loadDocList(params);

        @SuppressWarnings("unchecked")
        Collection<Correspondent> correspondents =
                (Collection<Correspondent>) params.get("correspondent");

        // With exactly one correspondent chosen, the query already filters to that sender. One row
        // is therefore built from the chosen correspondent itself: it counts all loaded documents
        // and sets perc to 100, even when no document was found.
        if (correspondents.size() == 1) {
            Correspondent sender = correspondents.iterator().next();
            Map<String, Object> map = new HashMap<>();
            map.put("senderName", sender.getName());
            map.put("docsAmount", docs.size());
            map.put("perc", 100);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            return list;
        }

        // Rows are grouped by sender name, not by id. Documents without a sender fall under the
        // empty name, and two senders that share a name merge into one row. Row order follows the
        // HashMap and is not defined.
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (Doc doc : docs) {
            Correspondent sender = doc.getDocOfficeData().getSender();
            String senderName = "";
            if (sender != null) {
                senderName = sender.getName();
            }
            if (map.containsKey(senderName)) {
                Map<String, Object> innerMap = map.get(senderName);
                int amount = (int) innerMap.get("docsAmount");
                amount++;
                innerMap.put("docsAmount", amount);
            } else {
                Map<String, Object> innerMap = new HashMap<>();
                innerMap.put("senderName", senderName);
                innerMap.put("docsAmount", 1);
                map.put(senderName, innerMap);
            }
        }

        // perc is the sender's count times 100, divided by the total with integer division, which
        // rounds down. For 1 of 3 documents it is 100 / 3 = 33, so the percentages can add up to
        // less than 100. When no document was loaded the map is empty, so this loop never divides
        // by zero.
        for (Map<String, Object> senderData : map.values()) {
            int docsAmount = (int) senderData.get("docsAmount");
            senderData.put("perc", docsAmount * 100 / docs.size());
        }

        return new ArrayList<>(map.values());
    }


    /**
     * Runs the query text from buildQuery inside a transaction and returns the documents loaded
     * through the "income-correspondence-report" view.
     */
    protected List<Doc> loadDocList(Map<String, Object> params) {
        String queryString = buildQuery(params);

        Persistence persistence = (Persistence) AppBeans.get(Persistence.NAME);
        Transaction tx = persistence.createTransaction();

        try {
            Query query = persistence.getEntityManager().createQuery(queryString);

            // The from bound is clamped, moved one day back and compared with a strict
            // greater-than. For from = day D at 00:00, the query keeps documents registered after
            // D minus one day at 00:00.
            Date paramFrom = (Date) params.get("from");
            if (paramFrom != null) { //from
                Calendar cal = Calendar.getInstance();
                cal.setTime(getCorrectDate(paramFrom));
                cal.add(Calendar.DAY_OF_MONTH, -1);
                paramFrom = cal.getTime();
                query.setParameter("paramFrom", paramFrom);
            }

            Date paramTo = (Date) params.get("to");
            // The to bound works the other way: it is clamped, moved one day forward and compared
            // with a strict less-than. For to = day D at 00:00, the query keeps documents
            // registered before D plus one day at 00:00.
            if (paramTo != null) { // to
                Calendar cal = Calendar.getInstance();
                cal.setTime(getCorrectDate(paramTo));
                cal.add(Calendar.DAY_OF_MONTH, 1);
                paramTo = cal.getTime();
                query.setParameter("paramTo", paramTo);
            }

            Organization org = (Organization) params.get("organization");
            if (org != null) {
                query.setParameter("paramOrg", org);
            }

            @SuppressWarnings("unchecked")
            Collection<Correspondent> correspondents = (Collection<Correspondent>) params.get("correspondent");
            // The sender list is bound only when it is non-empty, the same test buildQuery uses to
            // append the sender condition. Binding a parameter the query text does not name, or
            // leaving a named one unbound, makes the query fail.
            if (correspondents.size() != 0) {

                @SuppressWarnings({ "rawtypes", "unchecked" })
                List<UUID> correspondentIds = correspondents
                    .stream()
                    .map(o -> ((BaseUuidEntity) o).getId())
                    .collect(Collectors.toList());

                query.setParameter("paramSender", correspondentIds);
            }

            ViewRepository viewRepository = AppBeans.get(ViewRepository.class);
            View view = viewRepository.getView(Doc.class, "income-correspondence-report");
            view.setLoadPartialEntities(true);
            query.setView(view);

            return (List<Doc>) query.getResultList();

        } finally {
            // The transaction is ended in finally and never committed, so it is released even when
            // the query throws; this method writes nothing.
            tx.end();
        }
    }

    /**
     * Clamps a date into the range set by the two GregorianCalendar constants; dates inside the
     * range come back unchanged. GregorianCalendar months count from 0, so 0 is the first month
     * and 11 the last. loadDocList shifts the date by a day after clamping, so the shifted bound
     * can fall one day outside this range.
     */
    protected Date getCorrectDate(Date date) {
        Calendar minCalendar = Calendar.getInstance();
        GregorianCalendar min = new GregorianCalendar(1753, 0, 2);
        minCalendar.setTime(min.getTime());

        Calendar maxCalendar = Calendar.getInstance();
        GregorianCalendar max = new GregorianCalendar(9999, 11, 29);
        maxCalendar.setTime(max.getTime());

        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);

        if (minCalendar.compareTo(dateCalendar) > 0)
            return minCalendar.getTime();
        else if (maxCalendar.compareTo(dateCalendar) < 0)
            return maxCalendar.getTime();
        else
            return dateCalendar.getTime();
    }


    /**
     * Starts from BASIC_QUERY and appends a condition for each filter that is set: from, to and
     * organization when non-null, correspondent when non-empty. With only from set and an empty
     * correspondent collection, the result is BASIC_QUERY followed by FROM_CONDITION.
     */
    protected String buildQuery(Map<String, Object> params) {
        String queryString = BASIC_QUERY;
        if (params.get("from") != null)
            queryString += FROM_CONDITION;
        if (params.get("to") != null)
            queryString += TO_CONDITION;
        if (params.get("organization") != null)
            queryString += ORGANIZATION_CONDITION;
        if (((Collection<?>) params.get("correspondent")).size() != 0)
            queryString += SENDER_CONDITION;

        return queryString;
    }
}
