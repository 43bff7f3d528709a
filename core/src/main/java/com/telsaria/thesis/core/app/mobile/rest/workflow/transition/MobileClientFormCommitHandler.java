/*
 * Commits a mobile process form as one chain step: it fetches the form registered under screenId
 * from the repository bean and hands it the variables and the screen XML element. Its chain id is
 * the screen id.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.transition;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.mobile.rest.workflow.MobileClientProcessFormsRepository;
import com.telsaria.thesis.core.app.mobile.rest.workflow.form.MobileClientProcessForm;

import org.dom4j.Element;

public class MobileClientFormCommitHandler extends AbstractMobileClientTransitionHandler {

	protected String screenId;
	protected Element screenElement;

	@Override
	public String getId() {
		return screenId;
	}

	@Override
	public boolean call(HandlerExecutionVariables variables) {
		MobileClientProcessFormsRepository formsRepository = AppBeans.get(MobileClientProcessFormsRepository.class);
		MobileClientProcessForm form = formsRepository.getForm(screenId);
		// With no form registered, the step fails with a localized message instead of throwing, so
		// executeHandler stops the chain at this step.
		if (form == null) {
			String message = getMessage("MobileClientFormCommitHandler.formNotFound");
			variables.setMessage(message);
			return false;
		}

		return form.handleFormCommit(variables, screenElement);
	}

	public String getScreenId() {
		return screenId;
	}

	public void setScreenId(String screenId) {
		this.screenId = screenId;
	}

	public Element getScreenElement() {
		return screenElement;
	}

	public void setScreenElement(Element screenElement) {
		this.screenElement = screenElement;
	}

}
