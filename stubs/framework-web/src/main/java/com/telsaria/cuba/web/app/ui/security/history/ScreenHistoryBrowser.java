/* Stand-in for the framework's web client, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.ui.security.history;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.gui.app.LinkColumnHelper;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.security.entity.ScreenHistoryEntity;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.WebConfig;
import com.telsaria.cuba.web.sys.LinkHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The History window: the screens the user opened last; a row's caption is a link that opens the row's stored link
 * (its query's pairs, with local=true) through the link handler, once the window is closed (so that the card opens
 * in a tab, not as a dialog over this one).
 */
public class ScreenHistoryBrowser extends AbstractLookup {

    @Inject
    protected Table<ScreenHistoryEntity> historyTable;

    @Inject
    protected Configuration configuration;

    @Override
    public void init(Map<String, Object> params) {
        LinkColumnHelper.initColumn(historyTable, "caption", entity -> openUrl((ScreenHistoryEntity) entity));
    }

    protected void openUrl(ScreenHistoryEntity history) {
        String url = history.getUrl();
        Map<String, String> params = new HashMap<>();
        params.put("local", "true");
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(nameValue[0], nameValue[1]);
            }
        }
        List<String> actions = configuration.getConfig(WebConfig.class).getLinkHandlerActions();
        LinkHandler linkHandler = AppBeans.getPrototype(LinkHandler.NAME, App.getInstance(),
                actions.isEmpty() ? "open" : actions.get(0), params);
        close(CLOSE_ACTION_ID);
        linkHandler.handle();
    }
}
