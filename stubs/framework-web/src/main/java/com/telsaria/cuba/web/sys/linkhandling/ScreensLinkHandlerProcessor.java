/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys.linkhandling;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.EntityLoadInfo;
import com.telsaria.cuba.core.global.EntityLoadInfoBuilder;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Opens the screen a link names ("screen"): an editor of the entity "item" names ("entityName-uuid[-view]"; the
 * editor loads it with its own view), else the screen itself with the link's "params" ("name:value,...", a value naming
 * an entity the same way being that entity), in a new
 * tab; a screen the user may not open, and an item he may not read, are refused with a notification.
 */
public class ScreensLinkHandlerProcessor implements LinkHandlerProcessor {

    @Inject
    protected WindowConfig windowConfig;

    @Inject
    protected DataManager dataManager;

    @Inject
    protected EntityLoadInfoBuilder entityLoadInfoBuilder;

    @Inject
    protected com.telsaria.cuba.core.global.Security security;

    @Inject
    protected com.telsaria.cuba.core.global.Messages linkMessages;

    @Override
    public boolean canHandle(ExternalLinkContext linkContext) {
        return linkContext.getRequestParams().containsKey("screen");
    }

    @Override
    public void handle(ExternalLinkContext linkContext) {
        WindowInfo windowInfo = windowConfig.getWindowInfo(linkContext.getRequestParams().get("screen"));
        openWindow(windowInfo, linkContext);
    }

    protected void openWindow(WindowInfo windowInfo, ExternalLinkContext linkContext) {
        Map<String, String> requestParams = linkContext.getRequestParams();
        WindowManager wm = linkContext.getApp().getWindowManager();
        if (!security.isScreenPermitted(windowInfo.getId())) {
            // a screen the user may not open is refused
            wm.showNotification(linkMessages.getMainMessage("accessDenied.message"),
                    com.telsaria.cuba.gui.components.Frame.NotificationType.WARNING);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        String paramsString = requestParams.get("params");
        if (StringUtils.isNotBlank(paramsString)) {
            for (String pair : paramsString.split(",")) {
                String[] nv = pair.split(":", 2);
                if (nv.length == 2) {
                    // a value naming an entity ("entityName-uuid") is that entity, loaded
                    EntityLoadInfo paramInfo = entityLoadInfoBuilder.parse(nv[1]);
                    params.put(nv[0], paramInfo == null ? nv[1] : load(paramInfo));
                }
            }
        }
        EntityLoadInfo loadInfo = entityLoadInfoBuilder.parse(requestParams.get("item"));
        if (loadInfo != null) {
            Entity entity = load(loadInfo);
            if (entity == null) {
                // an item the user may not read (or that is gone) is refused: its editor is not opened
                wm.showNotification(linkMessages.getMainMessage("linkItemNotFound.message"),
                        com.telsaria.cuba.gui.components.Frame.NotificationType.WARNING);
                return;
            }
            wm.openEditor(windowInfo, entity, WindowManager.OpenType.NEW_TAB, params);
            return;
        }
        wm.openWindow(windowInfo, WindowManager.OpenType.NEW_TAB, params);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Entity load(EntityLoadInfo loadInfo) {
        LoadContext<Entity> ctx = new LoadContext<>((Class) loadInfo.getMetaClass().getJavaClass());
        return dataManager.load(ctx.setId(loadInfo.getId()));
    }
}
