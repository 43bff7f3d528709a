/* Stand-in for the framework (workflow core tier): what a timer action is run with, written from the project's callers. */
package com.telsaria.workflow.core.timer;

import com.telsaria.workflow.core.entity.Card;

import java.util.Date;
import java.util.Map;

/** The card, process execution, due date and parameters of a timer that came due. */
public class TimerActionContext {

    protected final Card card;
    protected final String jbpmExecutionId;
    protected final Date dueDate;
    protected final Map<String, String> params;

    public TimerActionContext(Card card, String jbpmExecutionId, Date dueDate, Map<String, String> params) {
        this.card = card;
        this.jbpmExecutionId = jbpmExecutionId;
        this.dueDate = dueDate;
        this.params = params;
    }

    public Card getCard() {
        return card;
    }

    public String getJbpmExecutionId() {
        return jbpmExecutionId;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
