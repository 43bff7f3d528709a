/*
 * Handles a SOAP payload carrying login, password and locale elements. It logs in through the
 * authentication service with trusted-client credentials and returns the new session id as the
 * text of a LoginTrustedResponse element in the configured namespace.
 */
package com.telsaria.thesis.portal.ws;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.LocaleProvider;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class LoginTrustedEndpoint extends AbstractDom4jPayloadEndpoint {
	/**
	 * Namespace URI for the response element, set through setSchema before any request is handled.
	 */
	private String schema;

	public void setSchema(String schema) {
		this.schema = schema;
	}

	@Override
	protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
		String login = requestElement.element("login").getText();
		// One leading backslash is dropped, so "\jdoe" becomes "jdoe", while "DOM\jdoe" is left as
		// it is because it does not start with a backslash.
		if (StringUtils.startsWith(login, "\\"))
			login = StringUtils.substringAfter(login, "\\");
		String password = requestElement.element("password").getText();
		Locale locale = LocaleProvider.get(requestElement.element("locale").getText());

		AuthenticationService loginService = AppBeans.get(AuthenticationService.class);

		UserSession session = loginService.login(new TrustedClientCredentials(login, password, locale)).getSession();

		Element element = responseDocument.addElement("LoginTrustedResponse", schema);
		element.setText(session.getId().toString());
		return element;
	}
}
