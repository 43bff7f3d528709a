/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import java.util.Map;

/** Asks the user's browser: opens web pages. */
public interface WebBrowserTools {

    void showWebPage(String url, Map<String, Object> params);
}
