/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.sys;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.screen.EditorScreen;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.security.entity.ScreenHistoryEntity;
import com.telsaria.cuba.security.global.UserSession;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps the history of the editors a user opened (ScreenHistoryEntity): the screens listed in the
 * application property "cuba.screenIdsToSaveHistory" (comma-separated) get an entry with a link
 * "&lt;webAppUrl&gt;/open?screen=&lt;id&gt;&amp;item=&lt;entity&gt;-&lt;id&gt;&amp;params=..." that opens them again.
 */
public abstract class ScreenHistorySupport {

    public static final String NAME = "cuba_ScreenHistorySupport";

    public static final String SCREEN_IDS_PROP = "cuba.screenIdsToSaveHistory";

    protected final Set<String> screenIds = new HashSet<>();

    @Inject
    protected Metadata metadata;

    @Inject
    protected Configuration configuration;

    @Inject
    protected UserSessionSource userSessionSource;

    protected ScreenHistorySupport() {
        String property = AppContext.getProperty(SCREEN_IDS_PROP);
        if (StringUtils.isNotBlank(property)) {
            screenIds.addAll(Arrays.asList(property.trim().split("\\s*,\\s*")));
        }
    }

    /** Writes a history entry for the screen when it is one to keep. */
    public abstract void saveScreenHistory(Screen frameOwner);

    /** The link that opens the screen again with its parameters. */
    protected String makeLink(Screen frameOwner) {
        Window window = frameOwner.getWindow();
        StringBuilder link = new StringBuilder(configuration.getConfig(GlobalConfig.class).getWebAppUrl());
        link.append("/open?screen=").append(frameOwner.getId());
        if (frameOwner instanceof EditorScreen) {
            Entity entity = ((EditorScreen) frameOwner).getEditedEntity();
            if (entity != null) {
                link.append("&item=").append(entity.getMetaClass().getName()).append("-").append(entity.getId());
            }
        }
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, Object> param : getWindowParams(window).entrySet()) {
            Object value = param.getValue();
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                if (params.length() > 0) {
                    params.append(",");
                }
                params.append(param.getKey()).append(":").append(value);
            } else if (value instanceof Entity) {
                if (params.length() > 0) {
                    params.append(",");
                }
                params.append(param.getKey()).append(":").append(((Entity) value).getMetaClass().getName())
                        .append("-").append(((Entity) value).getId());
            }
        }
        if (params.length() > 0) {
            link.append("&params=").append(params);
        }
        return link.toString();
    }

    /** The window's parameters that go into the link. */
    protected Map<String, Object> getWindowParams(Window window) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (window != null && window.getContext() != null && window.getContext().getParams() != null) {
            params.putAll(window.getContext().getParams());
        }
        return params;
    }

    /** Sets the entry's user and substituted user from the current session. */
    protected void addAdditionalFields(ScreenHistoryEntity screenHistoryEntity, Entity entity) {
        UserSession userSession = userSessionSource.getUserSession();
        screenHistoryEntity.setUser(userSession.getUser());
        screenHistoryEntity.setSubstitutedUser(userSession.getSubstitutedUser());
    }
}
