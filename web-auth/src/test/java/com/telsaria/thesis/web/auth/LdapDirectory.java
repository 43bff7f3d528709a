/*
 * Starts an in-memory UnboundID LDAP server on a free local port, holding only the base entry. It
 * points the web tier's LDAP settings at that server through AppContext and installs an
 * application context so that AppBeans lookups work. addPerson fills the directory, and close
 * undoes these three steps in reverse order.
 */
package com.telsaria.thesis.web.auth;

import com.telsaria.cuba.core.config.ConfigurationImpl;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.TimeSourceImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * An in-memory LDAP directory on 127.0.0.1 and the web tier's settings pointing at it, for the
 * tests of the external authentication.
 */
public class LdapDirectory implements AutoCloseable {

    public static final String BASE = "dc=example,dc=com";

    public final InMemoryDirectoryServer server;
    public final AnnotationConfigApplicationContext context;

    public LdapDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // The service account that the LDAP settings below bind with for searches.
        config.addAdditionalBindCredentials("cn=admin", "admin-secret");
        // Without a schema, the Active Directory attributes the tests add, such as sAMAccountName,
        // are accepted on a plain person entry.
        config.setSchema(null);
        // Port 0 lets the system choose a free port, which getListenPort reads back for the URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(config);
        // Person entries go under this base, so it must exist before addPerson is called.
        server.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: example");
        server.startListening();

        AppContext.setProperty("thesis.web.externalAuthentication", "true");
        AppContext.setProperty("thesis.web.externalAuthenticationRememberMeVerification", "true");
        AppContext.setProperty("cuba.web.ldap.base", BASE);
        AppContext.setProperty("cuba.web.ldap.urls", "ldap://127.0.0.1:" + server.getListenPort());
        AppContext.setProperty("cuba.web.ldap.user", "cn=admin");
        AppContext.setProperty("cuba.web.ldap.password", "admin-secret");
        context = new AnnotationConfigApplicationContext(ConfigurationImpl.class, MessagesImpl.class, TimeSourceImpl.class);
        // AppBeans resolves its beans through this context.
        AppContext.setApplicationContext(context);
    }

    /** A person entry with the given login, password and extra "name: value" attributes. */
    public void addPerson(String login, String password, String... attributes) throws Exception {
        // Five fixed lines, followed by the caller's attributes copied after them.
        String[] lines = new String[5 + attributes.length];
        lines[0] = "dn: cn=" + login + "," + BASE;
        lines[1] = "objectClass: person";
        lines[2] = "cn: " + login;
        lines[3] = "sAMAccountName: " + login;
        lines[4] = "userPassword: " + password;
        System.arraycopy(attributes, 0, lines, 5, attributes.length);
        server.add(lines);
    }

    @Override
    public void close() {
        // Unset before closing, so no later AppBeans lookup reaches a closed context.
        AppContext.setApplicationContext(null);
        context.close();
        server.shutDown(true);
    }
}
