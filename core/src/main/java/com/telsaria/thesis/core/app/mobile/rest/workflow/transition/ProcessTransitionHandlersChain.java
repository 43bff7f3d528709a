/*
 * Builds two ordered handler chains, pre-process and post-process, keyed by handler id, and runs
 * them. Each add links the previous last handler to the new one, and executeHandler follows those
 * links from any starting handler.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.transition;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

public class ProcessTransitionHandlersChain {

	/**
	 * The maps keep insertion order, so the first value is the head of the chain.
	 */
	protected Map<String, MobileClientTransitionHandler> preProcessTransitionHandlers = Maps.newLinkedHashMap();
	protected Map<String, MobileClientTransitionHandler> postProcessTransitionHandlers = Maps.newLinkedHashMap();

	private MobileClientTransitionHandler lastPreProcessTransitionHandler;
	private MobileClientTransitionHandler lastPostProcessTransitionHandler;

	public void addPreProcessTransitionHandler(MobileClientTransitionHandler handler) {
		// A repeated id replaces the map value but keeps the entry's original position, while the
		// new handler is still linked after the current last one.
		preProcessTransitionHandlers.put(handler.getId(), handler);

		if (lastPreProcessTransitionHandler != null) {
			lastPreProcessTransitionHandler.setNext(handler);
		}

		lastPreProcessTransitionHandler = handler;
	}

	public void addPostProcessTransitionHandler(MobileClientTransitionHandler handler) {
		postProcessTransitionHandlers.put(handler.getId(), handler);

		if (lastPostProcessTransitionHandler != null) {
			lastPostProcessTransitionHandler.setNext(handler);
		}

		lastPostProcessTransitionHandler = handler;
	}

	public MobileClientTransitionHandler getPreProcessTransitionHandler(String id) {
		return preProcessTransitionHandlers.get(id);
	}

	public MobileClientTransitionHandler getPostProcessTransitionHandler(String id) {
		return postProcessTransitionHandlers.get(id);
	}

	public MobileClientTransitionHandler getFirstPreProcessTransitionHandler() {
		return Iterables.getFirst(preProcessTransitionHandlers.values(), null);
	}

	public MobileClientTransitionHandler getFirstPostProcessTransitionHandler() {
		return Iterables.getFirst(postProcessTransitionHandlers.values(), null);
	}

	/**
	 * Runs handler, and while it returns true with traversal on, recurses into the next link until
	 * a handler returns false or the chain ends. For A→B→C where B returns false, the result is
	 * false and C never runs; with traversal off, only A's result comes back.
	 */
	public boolean executeHandler(@Nonnull MobileClientTransitionHandler handler, HandlerExecutionVariables variables,
								  boolean traverseThroughChain) {
		Preconditions.checkNotNull(handler, "Handler should not be null");

		boolean result = handler.call(variables);

		while (result && traverseThroughChain) {
			handler = handler.getNext();
			if (handler != null) {
				// the recursive call already walks the rest of the chain
				return executeHandler(handler, variables, true);
			} else {
				return true;
			}
		}

		return result;
	}
}
