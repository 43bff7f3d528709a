/*
 * Opens the create-card-by-template dialog for a card meta class and a template meta class. The
 * two meta classes are added to the screen parameters. The screen is opened as a dialog through
 * the application's window manager, and its caption is set before the typed window is returned.
 */
package com.telsaria.thesis.web.ui.tools;

import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.common.cardcreator.CreateCardByTemplateWindow;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component("ts_CardTools")
public class CardTools {

    public static final String NAME = "ts_CardTools";

    @Inject
    protected WindowConfig windowConfig;

    @Inject
    protected Messages messages;

    public <T extends TsCard> CreateCardByTemplateWindow<T> showCardCreatorDialog(MetaClass cardMetaClass,
                                                                                  MetaClass templateMetaClass,
                                                                                  String caption,
                                                                                  Map<String, Object> params) {
        // A null map is replaced with a new one. A map that is passed in is changed in place, so
        // the caller sees the two added entries, and existing keys with those names are
        // overwritten.
        if (params == null) {
            params = Maps.newHashMap();
        }
        params.put("cardMetaClass", cardMetaClass);
        params.put("templateMetaClass", templateMetaClass);

        // The cast requires the web app's window manager to be ThesisWebWindowManagerImpl, which
        // supplies setWindowCaption; the caption's description is left empty.
        ThesisWebWindowManagerImpl windowManager = (ThesisWebWindowManagerImpl) App.getInstance().getWindowManager();
        CreateCardByTemplateWindow<T> window = (CreateCardByTemplateWindow<T>)
                windowManager.openWindow(windowConfig.getWindowInfo("createCardByTemplateWindow"), WindowManager.OpenType.DIALOG, params);
        windowManager.setWindowCaption(window, caption, "");
        return window;
    }
}
