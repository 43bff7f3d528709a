/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.config;

import com.telsaria.cuba.core.sys.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * Reads the XML files an application property lists (space-separated; "classpath:", "file:" or a plain
 * class path resource), following their include elements ("file" attribute); a missing file is skipped.
 */
final class ConfigXmlReader {

    private ConfigXmlReader() {
    }

    /** The root elements of the files the property lists, includes first where they stand. */
    static List<Element> readRoots(String property) {
        List<Element> roots = new ArrayList<>();
        String config = AppContext.getProperty(property);
        if (StringUtils.isBlank(config)) {
            return roots;
        }
        for (String location : StringUtils.split(config)) {
            read(location, roots);
        }
        return roots;
    }

    private static void read(String location, List<Element> roots) {
        String path = location.contains(":") ? location : "classpath:" + StringUtils.removeStart(location, "/");
        Resource resource = new DefaultResourceLoader().getResource(path);
        if (!resource.exists()) {
            return;
        }
        Document document;
        try (InputStream stream = resource.getInputStream()) {
            document = new SAXReader().read(stream);
        } catch (IOException | DocumentException e) {
            throw new IllegalStateException("Unable to read " + location, e);
        }
        Element root = document.getRootElement();
        for (Element include : root.elements("include")) {
            String file = include.attributeValue("file");
            if (StringUtils.isNotBlank(file)) {
                read(file, roots);
            }
        }
        roots.add(root);
    }
}
