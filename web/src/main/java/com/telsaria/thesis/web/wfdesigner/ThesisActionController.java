/*
 * Extends the workflow designer's action controller to add one JSON endpoint and to narrow what
 * the designer offers. GET requests whose path ends in /loadScriptModules.json are answered here
 * with the script module ids. All other requests go to the parent handler. Class listing and
 * property path listing first take the parent's results, then drop entries by name: three entity
 * names, and card or doc properties chosen by the resolved entity class.
 */
package com.telsaria.thesis.web.wfdesigner;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.enums.ProcessScriptModule;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.web.wfdesigner.ActionController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONStringer;
import org.json.JSONWriter;
import org.springframework.web.bind.annotation.RequestParam;

public class ThesisActionController extends ActionController {

    /**
     * Matched exactly against MetaClass.getName(), so only these three entities are hidden from
     * the designer.
     */
    public static List<String> EXCLUDED_CLASSES = Arrays.asList("ts$Card", "tm$TaskPattern", "tm$Task");

    public static List<String> EXCLUDED_CARD_PROPERTIES = Collections.singletonList("category");

    public static List<String> EXCLUDED_DOC_PROPERTIES = Arrays.asList("createDate", "dateTime");

    @Override
    public String handleGetRequest(HttpServletRequest request, HttpServletResponse response, @RequestParam(value = "id", required = false) String id) {

        // Returning null after writing the JSON keeps the parent handler from also answering this
        // request.
        if (request.getPathInfo().endsWith("/loadScriptModules.json")) {
            handleScriptModulesRequest(response);
            return null;
        }

        return super.handleGetRequest(request, response, id);
    }

    @Override
    protected Collection<MetaClass> findClasses() {
        Collection<MetaClass> cardInheritors = super.findClasses();

        List<MetaClass> result = new ArrayList<>();
        for (MetaClass metaClass : cardInheritors) {
            if (!EXCLUDED_CLASSES.contains(metaClass.getName())) {
                result.add(metaClass);
            }
        }
        return result;
    }

    @Override
    protected List<PropertyPath> getPropertyPaths(MetaClass metaClass, String propertyPath, String start) {
        List<PropertyPath> propertyPaths = super.getPropertyPaths(metaClass, propertyPath, start);

        // If no entity class can be resolved for the path, the parent's list is returned
        // unfiltered.
        Class entityClazz = getClassByMetaPropertyPath(metaClass, propertyPath);
        if (entityClazz != null) {
            List<String> excludedProperties = getExcludedProperties(entityClazz);
            // When the class is neither a Card nor a Doc, the exclusion list is empty and the
            // parent's list instance is returned as is.
            if (!CollectionUtils.isEmpty(excludedProperties)) {
                List<PropertyPath> result = new ArrayList<>();
                for (PropertyPath path : propertyPaths) {
                    if (!excludedProperties.contains(path.getPropertyName())) {
                        result.add(path);
                    }
                }
                return result;
            }
        }
        return propertyPaths;
    }

    protected List<String> getExcludedProperties(Class entityClazz) {
        //exclude some properties if the entity class is a Card or a Doc
        List<String> excludedProperties = new ArrayList<>();
        // The two checks are independent, so a class assignable to both Card and Doc gets
        // category, createDate and dateTime excluded.
        if (Card.class.isAssignableFrom(entityClazz)) {
            excludedProperties.addAll(EXCLUDED_CARD_PROPERTIES);
        }
        if (Doc.class.isAssignableFrom(entityClazz)) {
            excludedProperties.addAll(EXCLUDED_DOC_PROPERTIES);
        }
        return excludedProperties;
    }

    protected void handleScriptModulesRequest(HttpServletResponse response) {
        try {
            JSONWriter json = new JSONStringer().object();

            // The designer is told GUI is the default module.
            json.key("default").value(ProcessScriptModule.GUI.getId());

            json.key("values").array();
            // Ids are listed in the enum's declaration order.
            for (ProcessScriptModule module : ProcessScriptModule.values()) {
                json.value(module.getId());
            }
            json.endArray();
            json.endObject();
            printJson(response, json.toString());
        } catch (Throwable t) {
            log.error("Error processing GET loadScriptModules.json request", t);
            throw new RuntimeException(t);
        }
    }
}
