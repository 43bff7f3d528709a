/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.RuntimePropertiesFrame;
import com.telsaria.cuba.gui.xml.layout.LayoutLoader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Loads a {@code runtimeProperties} element: the frame comes from the XML template named by its {@code src}
 * attribute (a classpath resource). The template's root {@code class} attribute names the frame's controller
 * (a {@link RuntimePropertiesFrame} when absent), its {@code messagesPack} the frame's messages, and the
 * components of its {@code layout} element are loaded into the frame.
 */
public class RuntimePropertiesFrameLoader extends AbstractComponentLoader<Frame> {

    protected Element templateRoot;

    @Override
    public void createComponent() {
        String src = element.attributeValue("src");
        if (StringUtils.isBlank(src)) {
            throw new IllegalStateException("runtimeProperties element has no 'src' template");
        }
        templateRoot = readTemplate(src);
        String className = templateRoot.attributeValue("class");
        AbstractFrame frame;
        try {
            frame = StringUtils.isBlank(className) ? new RuntimePropertiesFrame()
                    : (AbstractFrame) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create frame controller " + className, e);
        }
        org.springframework.context.ApplicationContext applicationContext =
                com.telsaria.cuba.core.sys.AppContext.getApplicationContext();
        if (applicationContext != null) {
            applicationContext.getAutowireCapableBeanFactory().autowireBean(frame);
        }
        String pack = templateRoot.attributeValue("messagesPack");
        if (StringUtils.isNotBlank(pack)) {
            frame.setMessagesPack(pack);
        }
        resultComponent = frame;
        loadId(resultComponent, element);
    }

    @Override
    public void loadComponent() {
        loadCommon(resultComponent, element);
        if (getFrame() != null) {
            resultComponent.setFrame(getFrame());
        }
        Element layout = templateRoot.element("layout");
        if (layout != null) {
            LayoutLoader layoutLoader = getLayoutLoader();
            String pack = resultComponent.getMessagesPack();
            if (pack != null) {
                layoutLoader.setMessagesPack(pack);
            }
            for (Element childElement : layout.elements()) {
                Component child = layoutLoader.loadComponent(childElement);
                resultComponent.add(child);
            }
        }
    }

    protected Element readTemplate(String src) {
        String path = src.startsWith("/") ? src.substring(1) : src;
        try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Frame template not found: " + src);
            }
            Document document = new SAXReader().read(stream);
            return document.getRootElement();
        } catch (IOException | DocumentException e) {
            throw new IllegalStateException("Unable to read frame template " + src, e);
        }
    }
}
