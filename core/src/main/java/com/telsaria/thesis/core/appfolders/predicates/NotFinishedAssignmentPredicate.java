/*
 * Matches an assignment with no finish date whose due date lies strictly before a reference time
 * set at construction. The time is sent to other nodes as epoch milliseconds.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicateAdapter;
import com.telsaria.workflow.core.entity.Assignment;

import java.io.IOException;
import java.util.Date;

/**
 * Matches an assignment that is not finished and whose due date has passed by the given time (an
 * overdue assignment).
 */
public class NotFinishedAssignmentPredicate extends PredicateAdapter {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed when the predicate is created, not when it is evaluated, so every node compares
     * against the same instant.
     */
    private Date currentTime;

    public NotFinishedAssignmentPredicate(Date currentTime) {
        this.currentTime = currentTime;
    }

    public NotFinishedAssignmentPredicate() {
    }

    @Override
    public boolean evaluate(Object object) {
        if (!(object instanceof Assignment))
            return false;
        Assignment assignment = (Assignment) object;
        // If the due date and the reference time are both 10:00, before returns false and there is
        // no match. An assignment without a due date never matches.
        return assignment.getFinished() == null && assignment.getDueDate() != null
                && assignment.getDueDate().before(currentTime);
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // The millisecond value from getTime is rebuilt into a Date by readData.
        out.writeLong(currentTime.getTime());
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        currentTime = new Date(in.readLong());
    }
}
