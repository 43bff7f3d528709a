/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.sys;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

import org.dom4j.Element;
import org.springframework.stereotype.Component;

/** Captions of registered screens, read from their descriptors. */
@Component(ScreensHelper.NAME)
public class ScreensHelper {

    public static final String NAME = "cuba_ScreensHelper";

    @Inject
    protected WindowConfig windowConfig;

    @Inject
    protected Resources resources;

    @Inject
    protected MessageTools messageTools;

    @Inject
    protected Metadata metadata;

    /** Caption (with id) to screen id of the browse/lookup screens of the entity and its ancestors. */
    public Map<String, String> getAvailableBrowserScreens(Class entityClass) {
        Map<String, String> screens = new TreeMap<>();
        MetaClass metaClass = metadata.getClass(entityClass);
        for (MetaClass mc = metaClass; mc != null; mc = mc.getAncestor()) {
            for (String suffix : new String[]{WindowConfig.BROWSE_WINDOW_SUFFIX, WindowConfig.LOOKUP_WINDOW_SUFFIX}) {
                WindowInfo windowInfo = windowConfig.findWindowInfo(mc.getName() + suffix);
                if (windowInfo != null) {
                    String caption;
                    try {
                        caption = getDetailedScreenCaption(windowInfo);
                    } catch (FileNotFoundException e) {
                        caption = windowInfo.getId();
                    }
                    screens.put(caption, windowInfo.getId());
                }
            }
        }
        return screens;
    }

    /** The caption of the screen's descriptor (its message resolved) followed by the screen id. */
    public String getDetailedScreenCaption(WindowInfo windowInfo) throws FileNotFoundException {
        String template = windowInfo.getTemplate();
        if (template == null) {
            return windowInfo.getId();
        }
        try (InputStream stream = resources.getResourceAsStream(template)) {
            if (stream == null) {
                throw new FileNotFoundException(template);
            }
            Element root = Dom4j.readDocument(stream).getRootElement();
            String caption = root.attributeValue("caption");
            if (caption == null || caption.isEmpty()) {
                return windowInfo.getId();
            }
            String messagesPack = root.attributeValue("messagesPack");
            return messageTools.loadString(messagesPack, caption) + " (" + windowInfo.getId() + ")";
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read screen descriptor " + template, e);
        }
    }
}
