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
 * The registry of screens by id: on first use it reads the screens XML files the application property
 * "cuba.windowConfig" lists (screen elements: id, template, class; include elements are followed; a later
 * file overrides an earlier one); {@link #register(WindowInfo)} adds more.
 */
public class WindowConfig {

    public static final String NAME = "cuba_WindowConfig";

    public static final String BROWSE_WINDOW_SUFFIX = ".browse";
    public static final String LOOKUP_WINDOW_SUFFIX = ".lookup";
    public static final String EDITOR_WINDOW_SUFFIX = ".edit";

    public static final String WINDOW_CONFIG_XML_PROP = "cuba.windowConfig";

    protected final Map<String, WindowInfo> screens = new LinkedHashMap<>();
    protected volatile boolean initialized;

    protected void checkInitialized() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    for (org.dom4j.Element root : ConfigXmlReader.readRoots(WINDOW_CONFIG_XML_PROP)) {
                        for (org.dom4j.Element screen : root.elements("screen")) {
                            String id = screen.attributeValue("id");
                            if (id != null) {
                                screens.put(id, new WindowInfo(id, screen, screen.attributeValue("template"),
                                        screen.attributeValue("class")));
                            }
                        }
                    }
                    initialized = true;
                }
            }
        }
    }

    public void register(WindowInfo windowInfo) {
        checkInitialized();
        screens.put(windowInfo.getId(), windowInfo);
    }

    public void register(String id, Element descriptor, String template, String screenClassName) {
        register(new WindowInfo(id, descriptor, template, screenClassName));
    }

    @Nullable
    public WindowInfo findWindowInfo(String id) {
        checkInitialized();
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
        checkInitialized();
        return screens.containsKey(id);
    }

    public Collection<WindowInfo> getWindows() {
        checkInitialized();
        return Collections.unmodifiableCollection(screens.values());
    }

    public String getBrowseScreenId(MetaClass metaClass) {
        return metaClass.getName() + BROWSE_WINDOW_SUFFIX;
    }

    public String getLookupScreenId(MetaClass metaClass) {
        String id = metaClass.getName() + LOOKUP_WINDOW_SUFFIX;
        return hasWindow(id) ? id : getBrowseScreenId(metaClass);
    }

    /** The editor of the entity, or of the entity it extends when only that one is registered. */
    public String getEditorScreenId(MetaClass metaClass) {
        String id = metaClass.getName() + EDITOR_WINDOW_SUFFIX;
        if (!hasWindow(id)) {
            com.telsaria.cuba.core.global.Metadata metadata =
                    com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Metadata.NAME);
            MetaClass original = metadata.getExtendedEntities().getOriginalMetaClass(metaClass);
            if (original != null && hasWindow(original.getName() + EDITOR_WINDOW_SUFFIX)) {
                id = original.getName() + EDITOR_WINDOW_SUFFIX;
            }
        }
        return id;
    }

    public WindowInfo getLookupScreen(Class<?> entityClass) {
        com.telsaria.cuba.core.global.Metadata metadata =
                com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Metadata.NAME);
        return getWindowInfo(getLookupScreenId(metadata.getClassNN(entityClass)));
    }
}
