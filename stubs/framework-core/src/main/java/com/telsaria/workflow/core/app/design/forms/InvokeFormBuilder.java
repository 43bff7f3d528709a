/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.design.forms;

import com.telsaria.workflow.core.app.design.FormBuilder;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import org.dom4j.Element;
import org.json.JSONObject;

/** A form that invokes a class before or after the transition. */
public class InvokeFormBuilder extends FormBuilder {

    @Override
    public Element writeFormEl(Element parentEl, JSONObject jsProperties) throws DesignCompilationException {
        Element el = parentEl.addElement("invoke");
        el.addAttribute("class", jsProperties.optString("class"));
        if (jsProperties.has("before"))
            el.addAttribute("before", Boolean.toString(jsProperties.optBoolean("before")));
        return el;
    }
}
