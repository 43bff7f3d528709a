/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web;

import java.util.Map;

/** What the web client asks of the user's browser. */
public interface WebBrowserTools {

    void showWebPage(String url, Map<String, Object> params);
}
