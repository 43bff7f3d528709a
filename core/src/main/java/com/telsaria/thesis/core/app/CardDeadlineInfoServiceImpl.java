/*
 * Builds a paged tree of deadlines for the current or substituted user from two sources: calendar
 * event items ending today or later, and unfinished assignments that have no due date.
 * getCardDeadlineInfoTree treats the sources as one sequence, with events first (ordered by end
 * time) and assignments after them, so a page offset is split across the two lists. Event roots
 * group children by due date formatted with the caller's pattern. Assignments go under one extra
 * root. getDeadlineCardsCount adds both counts, which matches that combined sequence. The count
 * helpers reuse the same query strings, turned into count queries by a query transformer.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.entity.CalendarEventItem;
import com.telsaria.thesis.core.entity.CardDeadlineInfo;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;
import org.springframework.stereotype.Service;

@Service("ts_cardDeadlineInfoService")
public class CardDeadlineInfoServiceImpl implements CardDeadlineInfoService {

    @Inject
    protected Metadata metadata;

    @Inject
    protected Persistence persistence;

    @Inject
    protected UserSessionSource userSessionSource;

    protected Log log = LogFactory.getLog(CardDeadlineInfoServiceImpl.class);


    @Override
    public Tree<CardDeadlineInfo> getCardDeadlineInfoTree(String calendarEventDateFormat, int firstResult, int maxResults) {
        List<Node<CardDeadlineInfo>> rootNodes = new ArrayList<>();
        StopWatch sw = new Log4JStopWatch("Thesis:loadCardDeadlineInfoTree");
        Transaction tx = persistence.createTransaction();
        try {
            // Ints.checkedCast throws IllegalArgumentException if the count exceeds int range,
            // which the catch below wraps. Example: with 5 events, firstResult 3 and maxResults
            // 10, events 3 and 4 are loaded and up to 8 assignments follow. With firstResult 7,
            // assignments are read from offset 2.
            int eventsSize = Ints.checkedCast(getCalendarEventItemsCount());
            if (firstResult < eventsSize) {
                List<CalendarEventItem> eventItems = loadCalendarEventItems(firstResult, maxResults);
                addCalendarEventNodes(calendarEventDateFormat, eventItems, rootNodes);
                // Slots left on the page after the events. When fewer events than maxResults
                // remain, assignments fill the rest.
                int remainingResults = maxResults - eventItems.size();
                if (remainingResults > 0) {
                    // The page began inside the event range, so assignments start at their own
                    // offset 0 and follow directly after the last event.
                    addAssignmentNodes(0, remainingResults, rootNodes);
                }
            } else {
                // The offset is shifted past all events. Example: firstResult 12 with 5 events
                // reads assignments from 7.
                addAssignmentNodes(firstResult - eventsSize, maxResults, rootNodes);
            }
            // The commit happens only after all loads succeed; end() in finally closes the
            // transaction on both paths, and the stopwatch is stopped there too.
            tx.commit();
            Tree<CardDeadlineInfo> tree = new Tree<>();
            tree.setRootNodes(rootNodes);
            return tree;
        } catch (Exception e) {
            log.error("Exception during deadline info loading", e);
            // Any failure is logged and rethrown unchecked, including the overflow from
            // checkedCast.
            throw new RuntimeException("Exception during deadline info loading", e);
        } finally {
            tx.end();
            sw.stop();
        }
    }

    @Override
    public Long getDeadlineCardsCount() {
        // Both counts run inside this one transaction because their helpers get the entity manager
        // from persistence.getEntityManager().
        return persistence.createTransaction().execute(new Transaction.Callable<Long>() {
            @Override
            public Long call(EntityManager em) {
                return getCalendarEventItemsCount() + getAssignmentsWithoutDueDateCount();
            }
        });
    }

    /**
     * The first assignment creates the single root, copying its due date (always null under the
     * query below), and adds it to rootNodes; every assignment, the first included, becomes a
     * child of that root. An empty page adds no root. No existing event root is reused, so a new
     * root is appended even when an event root with a null date exists.
     */
    protected void addAssignmentNodes(int firstResult, int maxResults, List<Node<CardDeadlineInfo>> rootNodes) {
        List<Assignment> assignments = loadAssignmentsWithoutDueDate(firstResult, maxResults);
        Node<CardDeadlineInfo> rootAssignment = null;
        for (Assignment assignment : assignments) {
            if (rootAssignment != null) {
                rootAssignment.addChild(new Node<CardDeadlineInfo>(createCardWithDueDateInfo(assignment)));
            } else {
                CardDeadlineInfo rootCardDeadlineInfo = metadata.create(CardDeadlineInfo.class);
                rootCardDeadlineInfo.setDueDate(assignment.getDueDate());
                rootAssignment = new Node<>(rootCardDeadlineInfo);
                rootAssignment.addChild(new Node<CardDeadlineInfo>(createCardWithDueDateInfo(assignment)));
                rootNodes.add(rootAssignment);
            }
        }
    }

    /**
     * Each event scans the roots built so far and joins the first one that matches. A root matches
     * when both dates are null, or when both are set and format to the same string. Otherwise the
     * event starts a new root with its end time. Example: with pattern "dd.MM.yyyy", events ending
     * at 10:00 and 18:00 on one day share a root; a coarser pattern merges more. Because events
     * arrive sorted by end time, roots come out in date order.
     */
    protected void addCalendarEventNodes(String calendarEventDateFormat, List<CalendarEventItem> eventItems, List<Node<CardDeadlineInfo>> rootNodes) {
        // An invalid pattern throws IllegalArgumentException here, which the caller logs and
        // wraps.
        SimpleDateFormat sdf = new SimpleDateFormat(calendarEventDateFormat);
        for (CalendarEventItem eventItem : eventItems) {
            boolean alreadyHaveRoot = false;
            for (Node<CardDeadlineInfo> rootNode : rootNodes) {
                if ((rootNode.getData().getDueDate() == null && eventItem.getEndTime() == null)
                        || (eventItem.getEndTime() != null && rootNode.getData().getDueDate() != null
                        && sdf.format(rootNode.getData().getDueDate()).equals(sdf.format(eventItem.getEndTime())))) {
                    alreadyHaveRoot = true;
                    rootNode.addChild(new Node<CardDeadlineInfo>(createCardWithDueDateInfo(eventItem)));
                    break;
                }
            }
            if (!alreadyHaveRoot) {
                CardDeadlineInfo rootCardDeadlineInfo = metadata.create(CardDeadlineInfo.class);
                rootCardDeadlineInfo.setDueDate(eventItem.getEndTime());
                Node<CardDeadlineInfo> rootNode = new Node<>(rootCardDeadlineInfo);
                rootNode.addChild(new Node<CardDeadlineInfo>(createCardWithDueDateInfo(eventItem)));
                rootNodes.add(rootNode);
            }
        }
    }

    /**
     * Assignment entries carry no start date, only card, due date, theme and description.
     */
    protected CardDeadlineInfo createCardWithDueDateInfo(Assignment assignment) {
        CardDeadlineInfo cardDeadlineInfo = metadata.create(CardDeadlineInfo.class);
        cardDeadlineInfo.setCard(assignment.getCard());
        cardDeadlineInfo.setDueDate(assignment.getDueDate());
        cardDeadlineInfo.setTheme(getTheme(assignment.getCard()));
        cardDeadlineInfo.setDescription(getDescription(assignment.getCard()));
        return cardDeadlineInfo;
    }

    protected CardDeadlineInfo createCardWithDueDateInfo(CalendarEventItem eventItem) {
        CardDeadlineInfo cardDeadlineInfo = metadata.create(CardDeadlineInfo.class);
        cardDeadlineInfo.setCard(eventItem.getCard());
        cardDeadlineInfo.setStartDate(eventItem.getStartTime());
        cardDeadlineInfo.setDueDate(eventItem.getEndTime());
        cardDeadlineInfo.setTheme(getTheme(eventItem.getCard()));
        cardDeadlineInfo.setDescription(getDescription(eventItem.getCard()));
        // hasAssignmentAction is cleared only when the parent entity name resolves to a meta class
        // whose Java class is not Assignment or a subclass of it. An empty name or an unknown
        // class leaves the entity's default value.
        if (StringUtils.isNotEmpty(eventItem.getParentEntityName())) {
            MetaClass parentClass = metadata.getClass(eventItem.getParentEntityName());
            if (parentClass != null && !Assignment.class.isAssignableFrom(parentClass.getJavaClass())) {
                cardDeadlineInfo.setHasAssignmentAction(false);
            }
        }
        return cardDeadlineInfo;
    }

    protected String getTheme(Card card) {
        return card.getInstanceName();
    }

    /**
     * Task is checked before Doc. A Doc gives its theme plus a newline, then its comment, with a
     * null comment read as empty. Example: theme "X" with a null comment gives "X\n", and an empty
     * theme with comment "c" gives "c". Any other card type gives "".
     */
    protected String getDescription(Card card) {
        String result = "";
        if (Task.class.isInstance(card)) {
            Task task = (Task) card;
            result = task.getFullDescr();
        } else if (Doc.class.isInstance(card)) {
            Doc doc = (Doc) card;
            result = (StringUtils.isEmpty(doc.getTheme()) ? "" : doc.getTheme() + "\n")
                    + StringUtils.defaultString(doc.getComment());
        }
        return result;
    }

    protected List<CalendarEventItem> loadCalendarEventItems(int firstResult, int maxResults) {
        // A zero page size returns an empty list without querying.
        if (maxResults == 0) {
            return Lists.newArrayList();
        }
        Query query = getCalendarEventItemQuery(getCalendarEventsQueryString(),
                metadata.getViewRepository().getView(CalendarEventItem.class, "deadline"));
        query.setFirstResult(firstResult);
        query.setMaxResults(maxResults);
        return Lists.newArrayList(query.getResultList());
    }

    /**
     * Selects events where the user is a participant, ending at or after the start of today, whose
     * card is not deleted. Distinct removes duplicate rows produced by the participants join.
     * Ordering by end time and then creation time gives a stable order for paging. The count query
     * is derived from this same string, so changes here apply to both.
     */
    protected String getCalendarEventsQueryString() {
        return "select distinct c from ts$CalendarEventItem c left join c.participants p " +
                "   where p.user.id = :user " +
                "   and c.endTime >= :startDate " +
                "   and c.card.deleteTs is null" +
                " order by c.endTime asc, c.createTs asc";
    }

    protected Query getCalendarEventItemQuery(String queryString, View view) {
        // The lower bound is today's midnight in the default time zone, read from TimeSource.
        // Milliseconds are set to 1, so the bound is 00:00:00.001 and an end time of exactly
        // midnight falls before it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(AppBeans.get(TimeSource.class).currentTimestamp());
        calendar.set(Calendar.MILLISECOND, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        EntityManager em = persistence.getEntityManager();
        Query query = em.createQuery(queryString)
                .setParameter("startDate", calendar.getTime())
                .setParameter("user", userSessionSource.currentOrSubstitutedUserId());
        // Count queries pass a null view, so only list queries get the "deadline" view.
        if (view != null) {
            query.setView(view);
        }
        return query;
    }

    protected Long getCalendarEventItemsCount() {
        String calendarEventsQuery = getCalendarEventsQueryString();
        QueryTransformer transformer = QueryTransformerFactory.createTransformer(calendarEventsQuery);
        // The transformer turns the select into a count over the same filters. Parameters are
        // bound through the same helper, so the count matches what the list query pages over.
        transformer.replaceWithCount();
        String transformedQuery = transformer.getResult();
        Query countQuery = getCalendarEventItemQuery(transformedQuery, null);
        return (Long) countQuery.getSingleResult();
    }

    protected List<Assignment> loadAssignmentsWithoutDueDate(int firstResult, int maxResults) {
        Query query = getAssignmentsWithoutDueDateQuery(getAssignmentsWithoutDueDateQueryString(),
                metadata.getViewRepository().getView(Assignment.class, "deadline"));
        query.setFirstResult(firstResult);
        query.setMaxResults(maxResults);
        return Lists.newArrayList(query.getResultList());
    }

    protected String getAssignmentsWithoutDueDateQueryString() {
        // Selects the user's unfinished assignments with no due date on cards that are not
        // deleted. Assignments with excluded names are skipped, and results are ordered by
        // creation time for stable paging.
        return "select a from wf$Assignment a " +
                "   where a.name not in :exclNames " +
                "   and a.user.id = :user " +
                "   and a.dueDate is null " +
                "   and a.finished is null " +
                "   and a.card.deleteTs is null" +
                " order by a.createTs asc";
    }

    protected Query getAssignmentsWithoutDueDateQuery(String queryString, View view) {
        EntityManager em = persistence.getEntityManager();
        Query query = em.createQuery(queryString)
                .setParameter("exclNames", getExcludedAssignmentNames())
                .setParameter("user", userSessionSource.currentOrSubstitutedUserId());
        if (view != null) {
            query.setView(view);
        }
        return query;
    }

    protected Long getAssignmentsWithoutDueDateCount() {
        String assignmentsQuery = getAssignmentsWithoutDueDateQueryString();
        QueryTransformer transformer = QueryTransformerFactory.createTransformer(assignmentsQuery);
        transformer.replaceWithCount();
        String transformedQuery = transformer.getResult();
        Query countQuery = getAssignmentsWithoutDueDateQuery(transformedQuery, null);
        return (Long) countQuery.getSingleResult();
    }

    protected List<String> getExcludedAssignmentNames() {
        // A new list on each call, bound as :exclNames in both the list and the count query.
        return Lists.newArrayList("DelayedStart");
    }
}
