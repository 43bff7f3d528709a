/*
 * Opens the registered "ftsSearchResults" screen in a new tab through the origin's window manager.
 * The searchTerm argument is not forwarded: the window receives an empty "searchTerm" and a null
 * "searchResult", so it opens without a search having run.
 */
package com.telsaria.thesis.web.ui.fts;

import com.telsaria.bali.util.ParamsMap;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.screen.FrameOwner;
import com.telsaria.cuba.gui.screen.UiControllerUtils;
import com.telsaria.fts.web.ui.results.FtsSearchLauncherImpl;

public class ThesisSearchLauncher extends FtsSearchLauncherImpl {

    @Override
    public void search(FrameOwner origin, String searchTerm) {
        WindowInfo resultsWindowInfo = windowConfig.getWindowInfo("ftsSearchResults");
        WindowManager wm = (WindowManager) UiControllerUtils.getScreenContext(origin).getScreens();
        wm.openWindow(resultsWindowInfo, WindowManager.OpenType.NEW_TAB, ParamsMap.of("searchTerm", "", "searchResult", null));
    }
}
