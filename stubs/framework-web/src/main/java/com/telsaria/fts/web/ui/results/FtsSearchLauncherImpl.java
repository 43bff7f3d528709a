/* Stand-in for the framework's full-text search web UI, written from the project's callers; not the maker's code. */
package com.telsaria.fts.web.ui.results;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.screen.FrameOwner;
import com.telsaria.cuba.gui.screen.UiControllerUtils;
import com.telsaria.cuba.web.gui.components.mainwindow.FtsSearchLauncher;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/** Starts a full-text search from a screen: opens the results screen ("ftsSearchResults") for the term. */
public class FtsSearchLauncherImpl implements FtsSearchLauncher {

    @Inject
    protected WindowConfig windowConfig;

    public void search(FrameOwner origin, String searchTerm) {
        WindowInfo resultsWindowInfo = windowConfig.getWindowInfo("ftsSearchResults");
        WindowManager wm = (WindowManager) UiControllerUtils.getScreenContext(origin).getScreens();
        Map<String, Object> params = new HashMap<>();
        params.put("searchTerm", searchTerm);
        wm.openWindow(resultsWindowInfo, WindowManager.OpenType.NEW_TAB, params);
    }
}
