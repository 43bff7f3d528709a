/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.WindowContext;

import java.util.Map;

/** The well-known parameters of screens, read and written by name. */
public enum WindowParams {
    ITEM, MULTI_SELECT, FOLDER_ID, CAPTION, DISABLE_AUTO_REFRESH, DISABLE_RESUME_SUSPENDED, DISABLE_APPLY_SETTINGS;

    @SuppressWarnings("unchecked")
    public <T> T get(Map<String, Object> params) {
        return params == null ? null : (T) params.get(name());
    }

    public <T> T get(WindowContext context) {
        return context == null ? null : get(context.getParams());
    }

    public <T extends Entity> T getEntity(Map<String, Object> params) {
        return get(params);
    }

    public void set(Map<String, Object> params, Object value) {
        params.put(name(), value);
    }

    public <T> T get(FrameContext context) {
        return context == null ? null : get(context.getParams());
    }
}
