/*
 * No-op step with the fixed id "notificationForm"; its call always returns true, so a chain run
 * passes straight through it.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.transition;

public class NotificationFormHandler extends AbstractMobileClientTransitionHandler {
	public static final String NOTIFICATION_FORM_HANDLER_ID = "notificationForm";

	@Override
	public String getId() {
		return NOTIFICATION_FORM_HANDLER_ID;
	}

	@Override
	public boolean call(HandlerExecutionVariables variables) {
		return true;
	}
}
