/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys.linkhandling;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Opens the screen a link names ("screen"): an editor of the entity "item" names ("entityName-uuid"),
 * else the screen itself with the link's "params" ("name:value,..."), in a new tab.
 */
public class ScreensLinkHandlerProcessor implements LinkHandlerProcessor {

    @Inject
    protected WindowConfig windowConfig;

    @Inject
    protected DataManager dataManager;

    @Inject
    protected Metadata metadata;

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
        Map<String, Object> params = new HashMap<>();
        String paramsString = requestParams.get("params");
        if (StringUtils.isNotBlank(paramsString)) {
            for (String pair : paramsString.split(",")) {
                String[] nv = pair.split(":", 2);
                if (nv.length == 2) {
                    params.put(nv[0], nv[1]);
                }
            }
        }
        String item = requestParams.get("item");
        int dash = item == null ? -1 : item.indexOf('-');
        if (dash > 0) {
            String entityName = item.substring(0, dash);
            UUID id = UUID.fromString(item.substring(dash + 1));
            @SuppressWarnings({"unchecked", "rawtypes"})
            LoadContext<Entity> ctx = new LoadContext<>((Class) metadata.getClassNN(entityName).getJavaClass());
            Entity entity = dataManager.load(ctx.setId(id));
            if (entity != null) {
                wm.openEditor(windowInfo, entity, WindowManager.OpenType.NEW_TAB, params);
                return;
            }
        }
        wm.openWindow(windowInfo, WindowManager.OpenType.NEW_TAB, params);
    }
}
