/*
 * Recomputes the endorsement start, endorsement end and approval dates on documents from their
 * endorsement workflow assignments, as a one-shot management operation.
 * fillEndorsementProcessDates loads all relevant assignments newest first, groups them by
 * document, derives a date map for each document and writes the maps back in a single transaction.
 * It returns either a count message or the failure's stack trace as text.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

@Component("df_Single")
public class Single implements SingleMBean {

    @Inject
    protected Persistence persistence;

    final static String FILL_ENDORSEMENT_PROCESS_DATES_SUCCESS = "Process completed. %s documents processed.";

    @Override
    public String fillEndorsementProcessDates() {
        // Everything runs in this one transaction: a failure anywhere leaves every document
        // unchanged.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Selects named, user-assigned assignments of non-deleted documents in processes whose
            // code starts with "Endorsement", ordered newest finished first; getProcessDates
            // depends on that order.
            List<Assignment> assignments = em.createQuery("select a from wf$Assignment a " +
                                                   "   where a.card.id in (select d from df$Doc d " +
                                                   "                       where d.deleteTs is null) " +
                                                   "   and a.proc.id in (select p from wf$Proc p " +
                                                   "                     where p.code like 'Endorsement%') " +
                                                   "   and a.name is not null " +
                                                   "   and a.user is not null order by a.finished desc", Assignment.class)
                    .getResultList();
            Map<Doc, List<Assignment>> docs = getDocAssignmentsMap(assignments);
            int count = fillProcessedDocs(em, processDocs(docs));

            tx.commit();
            return String.format(FILL_ENDORSEMENT_PROCESS_DATES_SUCCESS, count);
        } catch (Exception e) {
            // The exception is returned as text instead of being thrown, so the JMX caller sees
            // the stack trace; commit is skipped.
            return ExceptionUtils.getStackTrace(e);
        } finally {
            // Ending a transaction that was not committed rolls it back.
            tx.end();
        }
    }

    protected Map<Doc, List<Assignment>> getDocAssignmentsMap(List<Assignment> assignments) {
        Map<Doc, List<Assignment>> docs = new HashMap<>();
        for (Assignment assignment : assignments) {
            // The cast holds because the query only admits cards whose ids belong to df$Doc rows.
            Doc doc = (Doc) assignment.getCard();
            if (docs.containsKey(doc))
                docs.get(doc).add(assignment);
            else {
                // Assignments are appended in query order, so each document's list stays newest
                // first.
                List assignmentsByDoc = new ArrayList<Assignment>();
                assignmentsByDoc.add(assignment);
                docs.put(doc, assignmentsByDoc);
            }
        }
        return docs;
    }

    protected Map<Doc, Map<String, Date>> processDocs(Map<Doc, List<Assignment>> docs) {
        Map<Doc, Map<String, Date>> processDocs = new HashMap<>(docs.size());
        for (Map.Entry<Doc, List<Assignment>> entry : docs.entrySet()) {
            processDocs.put(entry.getKey(), getProcessDates(entry.getValue()));
        }
        return processDocs;
    }

    // Assignments come newest first; walking stops at the process start, a refusal or a cancellation
    protected Map<String, Date> getProcessDates(List<Assignment> assignments) {
        // Keys used are approvalDate, endorsementEndDate and endorsementStartDate; a key that is
        // never found stays absent and later reads as null.
        Map<String, Date> dates = new HashMap();
        Iterator<Assignment> assignmentsIterator = assignments.iterator();
        boolean end = false;
        while (assignmentsIterator.hasNext() && !end) {
            Assignment assignment = assignmentsIterator.next();
            // Only the newest Approval counts; if it was refused, the walk stops and no earlier
            // dates are collected.
            if (!dates.containsKey("approvalDate") && "Approval".equals(assignment.getName())) {
                if ("Ok".equals(assignment.getOutcome()))
                    dates.put("approvalDate", assignment.getFinished());
                else if ("Refuse".equals(assignment.getOutcome()))
                    end = true;
            } else if (!dates.containsKey("endorsementEndDate") && assignment.getName().startsWith("Endorsement") && "Ok".equals(assignment.getOutcome())) {
                dates.put("endorsementEndDate", assignment.getFinished());
            } else if (getStartState(assignment.getProc().getCode()).equals(assignment.getName())) {
                dates.put("endorsementStartDate", assignment.getFinished());
            } else if ("Canceled".equals(assignment.getName())) {
                // A cancellation found before the start wipes every date found so far, so the
                // document's three dates all become null.
                dates.clear();
                end = true;
            }
            // Checked outside the else-if chain, so reaching the start state ends the walk
            // whichever branch ran.
            if ("Started".equals(assignment.getName())) {
                end = true;
            }
        }
        return dates;
    }

    protected String getStartState(String code) {
        // Returns "Started" for every code; being protected, a subclass may vary it per process.
        return "Started";
    }

    /**
     * The count returned is the number of documents, including those whose date map is empty.
     */
    protected int fillProcessedDocs(EntityManager em, Map<Doc, Map<String, Date>> processDocs) {
        for (Map.Entry<Doc, Map<String, Date>> entry : processDocs.entrySet()) {
            // Reloads each document in this transaction before writing to it.
            Doc doc = em.find(Doc.class, entry.getKey().getId());
            Map<String, Date> values = entry.getValue();
            // All three fields are set even when the value is null, so a missing date clears any
            // stored one.
            doc.setEndorsementStartDate(values.get("endorsementStartDate"));
            doc.setEndorsementEndDate(values.get("endorsementEndDate"));
            doc.setApprovalDate(values.get("approvalDate"));
            em.merge(doc);
        }
        return processDocs.size();
    }

}
