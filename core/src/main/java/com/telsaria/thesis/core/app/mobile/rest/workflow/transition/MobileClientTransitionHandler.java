/*
 * One step in a linked chain of mobile transition handlers; call returns whether to continue.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.transition;

public interface MobileClientTransitionHandler {

	String getId();

	MobileClientTransitionHandler getNext();

	void setNext(MobileClientTransitionHandler next);

	boolean call(HandlerExecutionVariables variables);
}
