/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.gui.WebBrowserTools;
import com.telsaria.cuba.web.AppUI;

import java.util.Map;

/** Opens web pages in the user's browser from a web UI (target "_blank" unless the params name another). */
public class WebBrowserToolsImpl implements WebBrowserTools {

    protected final AppUI ui;

    public WebBrowserToolsImpl(AppUI ui) {
        this.ui = ui;
    }

    @Override
    public void showWebPage(String url, Map<String, Object> params) {
        Object target = params == null ? null : params.get("target");
        ui.getPage().open(url, target == null ? "_blank" : target.toString());
    }
}
