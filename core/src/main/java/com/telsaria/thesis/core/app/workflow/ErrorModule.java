/*
 * Defines a workflow design module that compiles to an error activity. It writes its configured
 * error message into the localized message properties. It also adds an "end" transition from its
 * process XML element to the process end node. The end node's name is looked up first in the
 * design's JSON source and then in the XML written so far, so the fallback only finds an end
 * element already added to parentEl.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorModule extends Module {
    private static Log log = LogFactory.getLog(ErrorModule.class);

    @Override
    public void init(Context context) throws DesignCompilationException {
        super.init(context);
        // Assigned after super.init, so this value wins over any class set there.
        activityClassName = "com.telsaria.thesis.core.activity.ErrorActivity";
    }

    @Override
    public void writeMessages(Properties properties, String lang) {
        super.writeMessages(properties, lang);
        // The module JSON may have no "options" object; then the error message is written empty.
        JSONObject options = jsValue.optJSONObject("options");
        properties.setProperty(name + ".errorMsg", options != null ? options.optString("errorMsg") : "");
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        Element el = super.writeJpdlXml(parentEl);

        String endModuleName = getEndModuleName(parentEl);
        // When no end module can be found, the element gets no transition to the end.
        if (endModuleName != null) {
            Element transitionToEnd = el.addElement("transition");
            transitionToEnd.addAttribute("name", "end");
            transitionToEnd.addAttribute("to", endModuleName);
        }
        return el;
    }

    private String getEndModuleName(Element parentEl) {
        // Find end module by JSON

        try {
            // Example: a working.modules entry {"name":"End","value":{"name":"Finish"}} yields
            // WfUtils.encodeKey("Finish"). A malformed source, a missing key, or a module object
            // without a name throws, which ends the whole search. That failure is logged and falls
            // through to the XML lookup.
            JSONObject designJson = new JSONObject(context.getDesign().getSrc());
            JSONObject workingNode = designJson.getJSONObject("working");
            JSONArray modules = workingNode.getJSONArray("modules");
            for (int i = 0; i < modules.length(); i++) {
                Object module = modules.get(i);
                if (module instanceof JSONObject) {
                    if ("End".equals(((JSONObject) module).getString("name"))) {
                        return WfUtils.encodeKey(((JSONObject) module).getJSONObject("value").getString("name"));
                    }
                }
            }
        } catch (JSONException e) {
            log.error(e.getMessage(), e);
        }

        // Otherwise fall back to the end element already written to the process XML

        Element end = parentEl.element("end");
        if (end != null) {
            return end.attributeValue("name");
        }

        return null;
    }

}
