package com.telsaria.thesis.core.remoting;

import com.telsaria.workflow.core.entity.Card;

import java.io.Serializable;

/**
 * Access to the card services of another server: the server and user to send a card to, and proxies of
 * that server's remoting services.
 */
public interface RemotingTools {

    Credentials getCredentials(Card card);

    CardRemoteService getCardRemoteService(String serverUrl);

    String getRemoteServiceUrl(String serverUrl, String serviceName);

    /** URL of another server and the login and password to use there. */
    class Credentials implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String url;
        private final String login;
        private final String password;

        public Credentials(String url, String login, String password) {
            this.url = url;
            this.login = login;
            this.password = password;
        }

        public String getUrl() {
            return url;
        }

        public String getLogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }
    }
}
