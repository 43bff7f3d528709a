/*
 * Opens the user help in a browser page: it picks a help path by browser type, turns that path
 * into a full controller URL and shows the page.
 */
package com.telsaria.thesis.web.ui.instruction;

import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.vaadin.server.WebBrowser;

public class HelpWindows implements Runnable {

    protected static final String DEFAULT_HELP_URL_PATH = "/static/help/index.html";
    protected static final String IE11_HELP_URL_PATH = "/static/User_manual_full.pdf";

    public HelpWindows() {
    }

    @Override
    public void run() {
        final WebBrowser webBrowser = AppUI.getCurrent().getPage().getWebBrowser();
        // A browser that isIE reports as Internet Explorer gets the PDF manual; every other
        // browser gets the HTML help index.
        String helpUrlPath = webBrowser.isIE() ? IE11_HELP_URL_PATH : DEFAULT_HELP_URL_PATH;

        String path = ControllerUtils.getControllerURL(helpUrlPath);

        AppUI.getCurrent().getWebBrowserTools().showWebPage(path, null);
    }

}
