/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.config;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.gui.NoSuchScreenException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * The registry of screens by id (filled from the screens XML of the web tier, see
 * {@link #register(WindowInfo)}).
 */
public class WindowConfig {

    public static final String NAME = "cuba_WindowConfig";

    public static final String BROWSE_WINDOW_SUFFIX = ".browse";
    public static final String LOOKUP_WINDOW_SUFFIX = ".lookup";
    public static final String EDITOR_WINDOW_SUFFIX = ".edit";

    protected final Map<String, WindowInfo> screens = new LinkedHashMap<>();

    public void register(WindowInfo windowInfo) {
        screens.put(windowInfo.getId(), windowInfo);
    }

    public void register(String id, Element descriptor, String template, String screenClassName) {
        register(new WindowInfo(id, descriptor, template, screenClassName));
    }

    @Nullable
    public WindowInfo findWindowInfo(String id) {
        return screens.get(id);
    }

    public WindowInfo getWindowInfo(String id) {
        WindowInfo windowInfo = findWindowInfo(id);
        if (windowInfo == null) {
            throw new NoSuchScreenException(id);
        }
        return windowInfo;
    }

    public boolean hasWindow(String id) {
        return screens.containsKey(id);
    }

    public Collection<WindowInfo> getWindows() {
        return Collections.unmodifiableCollection(screens.values());
    }

    public String getBrowseScreenId(MetaClass metaClass) {
        return metaClass.getName() + BROWSE_WINDOW_SUFFIX;
    }

    public String getLookupScreenId(MetaClass metaClass) {
        String id = metaClass.getName() + LOOKUP_WINDOW_SUFFIX;
        return hasWindow(id) ? id : getBrowseScreenId(metaClass);
    }

    public String getEditorScreenId(MetaClass metaClass) {
        return metaClass.getName() + EDITOR_WINDOW_SUFFIX;
    }

    public WindowInfo getLookupScreen(Class<?> entityClass) {
        com.telsaria.cuba.core.global.Metadata metadata =
                com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Metadata.NAME);
        return getWindowInfo(getLookupScreenId(metadata.getClassNN(entityClass)));
    }
}
