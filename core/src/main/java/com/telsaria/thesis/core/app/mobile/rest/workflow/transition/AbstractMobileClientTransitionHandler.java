/*
 * Base for chain handlers: it stores the next-handler link that ProcessTransitionHandlersChain
 * sets when handlers are added, and it looks up localized messages.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.transition;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;

public abstract class AbstractMobileClientTransitionHandler implements MobileClientTransitionHandler {

	protected MobileClientTransitionHandler next;

	@Override
	public MobileClientTransitionHandler getNext() {
		return next;
	}

	@Override
	public void setNext(MobileClientTransitionHandler next) {
		this.next = next;
	}


	/**
	 * Message keys resolve against the runtime subclass via getClass(), not against this base
	 * class.
	 */
	protected String getMessage(String key) {
		return AppBeans.get(Messages.class).getMessage(getClass(), key);
	}

	protected String formatMessage(String key, Object ... params) {
		return AppBeans.get(Messages.class).formatMessage(getClass(), key, params);
	}
}
