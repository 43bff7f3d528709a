/* Stand-in for the framework's web tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.web.wfdesigner;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.workflow.core.entity.Card;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Answers the process designer's requests for what actions may refer to: "loadClasses.json" lists
 * the card classes, "loadProperties.json" the properties of a class ("class" parameter) at a
 * property path ("path") whose names start with "start".
 */
public class ActionController {

    protected static final Logger log = LoggerFactory.getLogger(ActionController.class);

    /** A property offered to the designer: its name and its path from the card class. */
    public static class PropertyPath {
        protected final String propertyName;
        protected final String path;

        public PropertyPath(String propertyName, String path) {
            this.propertyName = propertyName;
            this.path = path;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public String getPath() {
            return path;
        }
    }

    public String handleGetRequest(HttpServletRequest request, HttpServletResponse response,
                                   @RequestParam(value = "id", required = false) String id) {
        String pathInfo = StringUtils.defaultString(request.getPathInfo());
        if (pathInfo.endsWith("/loadClasses.json")) {
            List<String> names = new ArrayList<>();
            for (MetaClass metaClass : findClasses()) {
                names.add(quote(metaClass.getName()));
            }
            printJson(response, "[" + String.join(",", names) + "]");
        } else if (pathInfo.endsWith("/loadProperties.json")) {
            MetaClass metaClass = getMetadata().getClass(request.getParameter("class"));
            List<String> items = new ArrayList<>();
            if (metaClass != null) {
                for (PropertyPath path : getPropertyPaths(metaClass, request.getParameter("path"), request.getParameter("start"))) {
                    items.add("{\"name\":" + quote(path.getPropertyName()) + ",\"path\":" + quote(path.getPath()) + "}");
                }
            }
            printJson(response, "[" + String.join(",", items) + "]");
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
        return null;
    }

    /** The card class and its descendants. */
    protected Collection<MetaClass> findClasses() {
        List<MetaClass> result = new ArrayList<>();
        for (MetaClass metaClass : getMetadata().getSession().getClasses()) {
            Class<?> javaClass = metaClass.getJavaClass();
            if (javaClass != null && Card.class.isAssignableFrom(javaClass)) {
                result.add(metaClass);
            }
        }
        return result;
    }

    /** The properties of the class reached from metaClass by propertyPath whose names start with start. */
    protected List<PropertyPath> getPropertyPaths(MetaClass metaClass, String propertyPath, String start) {
        List<PropertyPath> result = new ArrayList<>();
        MetaClass target = getMetaClassByPath(metaClass, propertyPath);
        if (target == null) {
            return result;
        }
        for (MetaProperty property : target.getProperties()) {
            if (StringUtils.isEmpty(start) || property.getName().startsWith(start)) {
                String path = StringUtils.isEmpty(propertyPath) ? property.getName() : propertyPath + "." + property.getName();
                result.add(new PropertyPath(property.getName(), path));
            }
        }
        return result;
    }

    /** The Java class of the entity reached from metaClass by propertyPath; null when the path ends at a value. */
    protected Class getClassByMetaPropertyPath(MetaClass metaClass, String propertyPath) {
        MetaClass target = getMetaClassByPath(metaClass, propertyPath);
        return target == null ? null : target.getJavaClass();
    }

    protected MetaClass getMetaClassByPath(MetaClass metaClass, String propertyPath) {
        MetaClass current = metaClass;
        if (StringUtils.isNotEmpty(propertyPath)) {
            for (String name : propertyPath.split("\\.")) {
                MetaProperty property = current.getProperty(name);
                if (property == null || !property.getRange().isClass()) {
                    return null;
                }
                current = property.getRange().asClass();
            }
        }
        return current;
    }

    protected void printJson(HttpServletResponse response, String json) {
        response.setContentType("application/json;charset=UTF-8");
        try {
            response.getWriter().write(json);
        } catch (IOException e) {
            throw new RuntimeException("Unable to write the response", e);
        }
    }

    protected Metadata getMetadata() {
        return AppBeans.get(Metadata.NAME);
    }

    protected static String quote(String s) {
        if (s == null) {
            return "null";
        }
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
