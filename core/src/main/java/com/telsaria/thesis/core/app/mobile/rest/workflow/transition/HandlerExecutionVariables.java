/*
 * Holds the mutable state that every handler shares during one chain run. The card, process,
 * comment and assignment id go in, and handlers write back a message and the card-update flag.
 * MobileClientFormCommitHandler sets the message when its form is missing. ScriptExecutionHandler
 * reads card, proc, assignmentId and the activity and transition variables, and it can set both
 * outputs.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.transition;

import com.google.common.collect.Maps;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

import java.util.Map;
import java.util.UUID;

public class HandlerExecutionVariables {

	protected Card card;
	protected Proc proc;
	protected String comment;
	protected boolean cardUpdateNeeded;
	protected String message;

	protected UUID assignmentId;

	/**
	 * Holds free-form extras keyed by name; an unset name reads as null, and setting a name again
	 * overwrites it.
	 */
	protected Map<String, Object> customVariables = Maps.newHashMap();

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	public Proc getProc() {
		return proc;
	}

	public void setProc(Proc proc) {
		this.proc = proc;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isCardUpdateNeeded() {
		return cardUpdateNeeded;
	}

	public void setCardUpdateNeeded(boolean cardUpdateNeeded) {
		this.cardUpdateNeeded = cardUpdateNeeded;
	}

	public String getMessage() {
		return message;
	}

	public UUID getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(UUID assignmentId) {
		this.assignmentId = assignmentId;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setVariable(String name, Object value) {
		customVariables.put(name, value);
	}

	public Object getVariable(String name) {
		return customVariables.get(name);
	}
}
