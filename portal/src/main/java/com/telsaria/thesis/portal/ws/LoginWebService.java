package com.telsaria.thesis.portal.ws;

import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public interface LoginWebService {
	String WEB_SERVICE = "WEB_SERVICE";

	/**
	 * Sets the EncryptWebService used to decrypt passwords.
	 *
	 * @param encryptService EncryptWebService implementation
	 */
	void setEncryptService(EncryptWebService encryptService);

	/**
	 * Logging into the system, obtain a new session.
	 *
	 * @param login    User login
	 * @param password User password
	 * @param locale   Preferred locale
	 * @param address  The client IP-address. May be <code>null</code>
	 * @param doDecryption Does it need to decode password or not
	 * @return UserSession instance
	 * @throws LoginException if login has failed
	 */
	UserSession login(String login, String password, Locale locale, String address, Boolean doDecryption) throws
			LoginException;

	/**
	 * Destroy specified session
	 *
	 * @param sessionId session ID to destroy
	 */
	void logout(UUID sessionId);

	List<String> getAssistantBlackList();
}
