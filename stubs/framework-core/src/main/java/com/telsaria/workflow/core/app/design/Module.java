/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.design;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import org.dom4j.Element;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A module of a process design (a box of the designer): compiled into JPDL activities, messages and
 * forms. The module's JSON is {@code {"name": ..., "value": {"name": caption, "options": {...}}}}; its
 * JPDL name is the encoded caption.
 */
public class Module {

    /** A wire from one of the module's outputs (its terminal) to another module. */
    public static class Transition {
        public String srcTerminal;
        public String dstName;

        public Transition(String srcTerminal, String dstName) {
            this.srcTerminal = srcTerminal;
            this.dstName = dstName;
        }
    }

    /** What the compiler gives a module: the design, the module's JSON, its outgoing wires. */
    public static class Context {
        private final Design design;
        private final JSONObject json;
        private final List<Transition> transitions;
        private final FormCompiler formCompiler;

        public Context(Design design, JSONObject json, List<Transition> transitions, FormCompiler formCompiler) {
            this.design = design;
            this.json = json;
            this.transitions = transitions;
            this.formCompiler = formCompiler;
        }

        public Design getDesign() {
            return design;
        }

        public JSONObject getJson() {
            return json;
        }

        public List<Transition> getTransitions() {
            return transitions;
        }

        public FormCompiler getFormCompiler() {
            return formCompiler;
        }
    }

    protected Context context;
    protected String name;
    protected String caption;
    protected String description;
    protected JSONObject jsValue;
    protected JSONObject jsOptions;
    protected String activityClassName;
    protected List<Transition> transitions = new ArrayList<>();
    protected Map<String, String> scriptNamesMap = new HashMap<>();

    public Module() {
    }

    public void init(Context context) throws DesignCompilationException {
        this.context = context;
        this.jsValue = context.getJson().optJSONObject("value");
        if (jsValue == null)
            jsValue = new JSONObject();
        this.caption = jsValue.optString("name");
        if (caption == null || caption.trim().isEmpty())
            throw new DesignCompilationException(AppBeans.get(Messages.class).getMessage(Module.class, "exception.emptyName"));
        this.name = WfUtils.encodeKey(caption);
        this.description = jsValue.optString("description");
        this.jsOptions = jsValue.optJSONObject("options");
        if (context.getTransitions() != null)
            this.transitions = context.getTransitions();
        initScriptNamesMap();
    }

    /** Script names of the design mapped to their file names ({@code <name>.groovy}). */
    protected void initScriptNamesMap() {
        scriptNamesMap.clear();
        if (context.getDesign() != null && context.getDesign().getScripts() != null) {
            for (com.telsaria.workflow.core.entity.DesignScript script : context.getDesign().getScripts())
                scriptNamesMap.put(script.getName(), WfUtils.encodeKey(script.getName()) + ".groovy");
        }
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    /** The module's activity element, without transitions. */
    protected Element writeJpdlMainEl(Element parentEl) {
        Element el = parentEl.addElement("custom");
        el.addAttribute("name", name);
        el.addAttribute("class", activityClassName);
        return el;
    }

    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        Element el = writeJpdlMainEl(parentEl);
        writeJpdlTransitions(el);
        return el;
    }

    protected void writeJpdlTransitions(Element el) {
        for (Transition transition : transitions)
            writeJpdlTransition(el, WfUtils.encodeKey(transition.srcTerminal), transition.dstName);
    }

    protected Element writeJpdlTransition(Element parentEl, String name, String to) {
        Element trEl = parentEl.addElement("transition");
        trEl.addAttribute("name", name);
        trEl.addAttribute("to", to);
        return trEl;
    }

    protected Element writeJpdlStringPropertyEl(Element parentEl, String name, String value) {
        Element propEl = parentEl.addElement("property");
        propEl.addAttribute("name", name);
        Element valEl = propEl.addElement("string");
        valEl.addAttribute("value", value);
        return propEl;
    }

    protected Element writeJpdlBooleanPropertyEl(Element parentEl, String name, boolean value) {
        Element propEl = parentEl.addElement("property");
        propEl.addAttribute("name", name);
        propEl.addElement(value ? "true" : "false");
        return propEl;
    }

    protected Element writeJpdlStringFieldEl(Element parentEl, String name, String value) {
        Element fieldEl = parentEl.addElement("field");
        fieldEl.addAttribute("name", name);
        Element valEl = fieldEl.addElement("string");
        valEl.addAttribute("value", value);
        return fieldEl;
    }

    protected Element writeJpdlCustomElement(Element parentEl, String className, String name) {
        Element el = parentEl.addElement("custom");
        el.addAttribute("class", className);
        el.addAttribute("name", name);
        return el;
    }

    protected Element writeJpdlEventListener(Element parentEl, String className) {
        Element el = parentEl.addElement("event-listener");
        el.addAttribute("class", className);
        return el;
    }

    /** The module's messages: its activity caption under its name. */
    public void writeMessages(Properties properties, String lang) {
        properties.setProperty(name, caption);
    }

    /** The module's forms (forms.xml); none by default. */
    public void writeFormsXml(Element rootEl) throws DesignCompilationException {
    }

    protected Element writeFormActivity(Element parentEl, String name) {
        Element el = parentEl.addElement("activity");
        el.addAttribute("name", name);
        return el;
    }

    protected Element writeFormTransition(Element parentEl, String name, String style) {
        Element el = parentEl.addElement("transition");
        el.addAttribute("name", name);
        el.addAttribute("style", style);
        return el;
    }

    protected Element writeFormScreen(Element parentEl, String id) {
        Element el = parentEl.addElement("screen");
        el.addAttribute("id", id);
        return el;
    }

    protected Element writeFormScreenParam(Element parentEl, String name, String value) {
        Element el = parentEl.addElement("param");
        el.addAttribute("name", name);
        el.addAttribute("value", value);
        return el;
    }
}
