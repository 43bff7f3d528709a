/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.portal;

/** The portal application of the current thread, holding its connection to the middleware. */
public class App {

    private static final ThreadLocal<App> current = ThreadLocal.withInitial(App::new);

    protected final Connection connection = new Connection();

    public static App getInstance() {
        return current.get();
    }

    public Connection getConnection() {
        return connection;
    }
}
