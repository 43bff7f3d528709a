/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;

import javax.annotation.Nullable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/** {@link Authentication} by a stack of security contexts per thread. */
@org.springframework.stereotype.Component(Authentication.NAME)
public class AuthenticationImpl implements Authentication {

    private static final Object NONE = new Object();

    private final ThreadLocal<Deque<Object>> previous = ThreadLocal.withInitial(ArrayDeque::new);

    @Override
    public void begin() {
        begin(null);
    }

    @Override
    public void begin(@Nullable String login) {
        SecurityContext current = AppContext.getSecurityContext();
        previous.get().push(current != null ? current : NONE);
        if (login == null) {
            login = AppContext.getProperty("cuba.jmxUserLogin");
            if (login == null)
                login = "admin";
        }
        AppContext.setSecurityContext(new SecurityContext(UUID.randomUUID(), login));
    }

    @Override
    public void end() {
        Deque<Object> stack = previous.get();
        Object prev = stack.isEmpty() ? NONE : stack.pop();
        AppContext.setSecurityContext(prev == NONE ? null : (SecurityContext) prev);
    }
}
