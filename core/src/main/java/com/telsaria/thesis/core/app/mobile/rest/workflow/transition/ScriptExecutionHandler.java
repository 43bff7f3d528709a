/*
 * Runs a configured script as one chain step, either a Java class implementing Callable<Boolean>
 * or a Groovy script, and turns its boolean result into continue or stop. Both paths receive the
 * same parameters built from the shared variables. A Groovy script can also write a message and a
 * card-update flag back through its binding. Failures surface as ActionExecutionException with a
 * localized message.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.transition;

import com.telsaria.bali.util.ReflectionHelper;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.thesis.core.app.mobile.rest.workflow.exception.ActionExecutionException;
import com.telsaria.workflow.core.entity.Card;

import groovy.lang.Binding;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

public class ScriptExecutionHandler extends AbstractMobileClientTransitionHandler {

	protected static final String MESSAGE_VARIABLE = "message";
	protected static final String CARD_UPDATE_NEEDED_VARIABLE = "cardUpdateNeeded";

	protected String scriptName;
	protected String scriptClass;
	protected String scriptPath;
	protected String scriptId;
	protected String script;

	/**
	 * The id prefers scriptId, then scriptClass, scriptName and scriptPath; when all are blank, a
	 * new random UUID is produced on every call.
	 */
	@Override
	public String getId() {
		if (StringUtils.isNotBlank(scriptId)) {
			return scriptId;
		} else if (StringUtils.isNotBlank(scriptClass)) {
			return scriptClass;
		} else if (StringUtils.isNotBlank(scriptName)) {
			return scriptName;
		} else if (StringUtils.isNotBlank(scriptPath)) {
			return scriptPath;
		} else {
			return UUID.randomUUID().toString();
		}
	}

	@Override
	public boolean call(HandlerExecutionVariables variables) {
		// A class name wins over any Groovy source.
		if (StringUtils.isNotBlank(scriptClass)) {
			return runCallable(variables);
		}

		return runGroovyScript(variables);
	}

	protected boolean runCallable(HandlerExecutionVariables variables) {
		Scripting scripting = AppBeans.get(Scripting.class);
		Class cls = scripting.loadClass(scriptClass);
		// loadClass gives null for an unknown class, and that case throws with code "409"; the
		// other failures below use "500".
		if (cls == null) {
			String message = formatMessage("ScriptExecutionHandler.scriptClassNotFound", scriptClass);
			throw new ActionExecutionException(message, "409");
		} else {
			Callable<Boolean> runnable;
			// First tries ReflectionHelper with the prepared parameter map. Any exception,
			// including a ClassCastException when the class is not a Callable, falls back to the
			// no-arg constructor. If that also fails, the first error is attached as suppressed.
			try {
				runnable = (Callable<Boolean>) ReflectionHelper.newInstance(cls, prepareParams(variables));
			} catch (Exception e) {
				// fall back to the no-arg constructor
				try {
					runnable = (Callable<Boolean>) cls.newInstance();
				} catch (Exception e2) {
					e2.addSuppressed(e);
					throw invocationFailure(e2);
				}
			}
			// Unboxing happens inside the try, so a null result ends in the same invocation
			// exception.
			try {
				return runnable.call();
			} catch (Exception e) {
				throw invocationFailure(e);
			}
		}
	}

	private ActionExecutionException invocationFailure(Exception cause) {
		String message = formatMessage("ScriptExecutionHandler.exceptionDuringScriptInvocation", scriptClass);
		ActionExecutionException ex = new ActionExecutionException(message, "500");
		ex.initCause(cause);
		return ex;
	}

	protected Map<String, Object> prepareParams(HandlerExecutionVariables variables) {
		Map<String, Object> params = new HashMap<>();
		params.put("card", variables.getCard());
		params.put("proc", variables.getProc());
		params.put("assignmentId", variables.getAssignmentId());
		params.put("activity", variables.getVariable("activity"));
		params.put("transition", variables.getVariable("transition"));
		return params;
	}

	protected boolean runGroovyScript(HandlerExecutionVariables variables) {
		Card card = variables.getCard();
		// Without a card, no script runs and the step fails.
		if (card == null) {
			return false;
		}

		String fileName = null;
		// scriptName is prefixed with the process path: path "contract" and name "check.groovy"
		// give "contract/scripts/check.groovy". It takes precedence over scriptPath, and both take
		// precedence over the inline script.
		if (scriptName != null) {
			String processKey = variables.getProc().getProcessPath();
			fileName = processKey + '/' + "scripts" + '/' + scriptName;
		} else if (scriptPath != null) {
			fileName = scriptPath;
		}

		Scripting scripting = AppBeans.get(Scripting.class);
		Binding binding = new Binding(prepareParams(variables));
		Object result = null;
		if (fileName != null) {
			result = scripting.runGroovyScript(fileName, binding);
		} else if (StringUtils.isNotBlank(script)) {
			result = scripting.evaluateGroovy(script, binding);
		}

		// Any non-Boolean result throws, including null when neither a file nor an inline script
		// is set; the binding outputs are read only after a Boolean result.
		if (result instanceof Boolean) {
			if (binding.hasVariable(MESSAGE_VARIABLE)) {
				variables.setMessage((String) binding.getVariable(MESSAGE_VARIABLE));
			}
			if (binding.hasVariable(CARD_UPDATE_NEEDED_VARIABLE)) {
				variables.setCardUpdateNeeded((Boolean) binding.getVariable(CARD_UPDATE_NEEDED_VARIABLE));
			}
			return (Boolean) result;
		} else {
			throw new ActionExecutionException(formatMessage("ScriptExecutionHandler.scriptMustReturnBoolean", scriptName, scriptPath),
					"500");
		}
	}

	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public String getScriptClass() {
		return scriptClass;
	}

	public void setScriptClass(String scriptClass) {
		this.scriptClass = scriptClass;
	}

	public String getScriptPath() {
		return scriptPath;
	}

	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}

	public String getScriptId() {
		return scriptId;
	}

	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
