/*
 * Shows a link to the current card in a dialog. The handler turns the datasource's current item
 * into a URL, which is passed as the link parameter to the cardLinkFrame screen, opened as a
 * dialog 400 wide.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.gui.components.ShowLinkAction;

import java.util.HashMap;
import java.util.Map;

public class CardLinkAction extends ShowLinkAction {
    public static final String DEFAULT_MESSAGES_PACK = "com.telsaria.thesis.web.actions";

    public CardLinkAction(CollectionDatasource ds) {
        // By default the link is built by CardLinkHandler; the second constructor lets callers
        // supply another handler.
        super(ds, new CardLinkHandler());
    }

    public CardLinkAction(CollectionDatasource ds, Handler handler) {
        super(ds, handler);
    }

    @Override
    public void actionPerform(Component component) {
        WindowInfo linkFrame = AppBeans.get(WindowConfig.class).getWindowInfo("cardLinkFrame");
        WindowManager manager =  App.getInstance().getWindowManager();
        Map<String, Object> params = new HashMap<String, Object>();
        // The datasource's current item is used, not a table selection.
        params.put("link", handler.makeLink(ds.getItem()));
        manager.openWindow(linkFrame,
                WindowManager.OpenType.DIALOG, params)
                .getDialogOptions().setWidth(400f);
    }

}
