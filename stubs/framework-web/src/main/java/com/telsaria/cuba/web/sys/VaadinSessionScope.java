/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.vaadin.server.VaadinSession;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

/** The Spring scope "vaadin": one bean instance per Vaadin session, kept in the session's attributes. */
public class VaadinSessionScope implements Scope {

    public static final String NAME = "vaadin";

    @Override
    public Object get(String name, ObjectFactory<?> objectFactory) {
        Map<String, Object> beans = beans(true);
        Object bean = beans.get(name);
        if (bean == null) {
            bean = objectFactory.getObject();
            beans.put(name, bean);
        }
        return bean;
    }

    @Override
    public Object remove(String name) {
        Map<String, Object> beans = beans(false);
        return beans == null ? null : beans.remove(name);
    }

    @Override
    public void registerDestructionCallback(String name, Runnable callback) {
    }

    @Override
    public Object resolveContextualObject(String key) {
        return null;
    }

    @Override
    public String getConversationId() {
        VaadinSession session = VaadinSession.getCurrent();
        return session == null ? null : String.valueOf(System.identityHashCode(session));
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> beans(boolean create) {
        VaadinSession session = VaadinSession.getCurrent();
        if (session == null) {
            throw new IllegalStateException("No Vaadin session bound to the current thread for the 'vaadin' scope");
        }
        Map<String, Object> beans = (Map<String, Object>) session.getAttribute(NAME + "ScopeBeans");
        if (beans == null && create) {
            beans = new HashMap<>();
            session.setAttribute(NAME + "ScopeBeans", beans);
        }
        return beans;
    }
}
