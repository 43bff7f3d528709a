/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.settings;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.security.app.UserSettingService;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The user's settings of one screen, an XML document kept by the middleware's {@link UserSettingService} under the
 * screen's id: a {@code <component name="...">} element per component, made when first asked for.
 */
public class SettingsImpl implements Settings {

    protected final String name;
    protected Element root;
    protected boolean modified;

    public SettingsImpl(String name) {
        this.name = name;
    }

    protected void checkLoaded() {
        if (root != null) {
            return;
        }
        String xml = AppBeans.get(UserSettingService.class).loadSetting(name);
        if (StringUtils.isNotBlank(xml)) {
            try {
                root = DocumentHelper.parseText(xml).getRootElement();
            } catch (DocumentException e) {
                root = null;
            }
        }
        if (root == null) {
            Document doc = DocumentHelper.createDocument();
            root = doc.addElement("settings");
            root.addElement("components");
        }
    }

    @Override
    public Element get(String componentId) {
        checkLoaded();
        Element components = root.element("components");
        if (components == null) {
            components = root.addElement("components");
        }
        for (Element e : components.elements("component")) {
            if (componentId.equals(e.attributeValue("name"))) {
                return e;
            }
        }
        Element e = components.addElement("component");
        e.addAttribute("name", componentId);
        return e;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public void commit() {
        if (modified && root != null) {
            AppBeans.get(UserSettingService.class).saveSetting(name, root.asXML());
            modified = false;
        }
    }
}
