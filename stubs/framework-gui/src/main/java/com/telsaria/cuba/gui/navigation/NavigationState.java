/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.navigation;

import java.io.Serializable;

/** A navigation state as the URL fragment holds it: "root/nested?params". */
public class NavigationState implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final NavigationState EMPTY = new NavigationState("", "", "");

    protected final String root;
    protected final String nested;
    protected final String params;

    public NavigationState(String root, String nested, String params) {
        this.root = root;
        this.nested = nested;
        this.params = params;
    }

    /** Parses a URL fragment "root/nested?params" (a leading "!" dropped); an empty fragment gives EMPTY. */
    public static NavigationState parse(String fragment) {
        if (fragment == null || fragment.isEmpty() || "!".equals(fragment)) {
            return EMPTY;
        }
        String f = fragment.startsWith("!") ? fragment.substring(1) : fragment;
        String params = "";
        int q = f.indexOf('?');
        if (q >= 0) {
            params = f.substring(q + 1);
            f = f.substring(0, q);
        }
        int slash = f.indexOf('/');
        return slash < 0 ? new NavigationState(f, "", params)
                : new NavigationState(f.substring(0, slash), f.substring(slash + 1), params);
    }

    public String getRoot() {
        return root;
    }
}
