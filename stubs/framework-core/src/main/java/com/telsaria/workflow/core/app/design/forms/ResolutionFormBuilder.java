/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.design.forms;

import com.telsaria.workflow.core.app.design.FormBuilder;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import org.dom4j.Element;
import org.json.JSONObject;

/** A resolution form: a screen that asks for the resolution text. */
public class ResolutionFormBuilder extends FormBuilder {

    @Override
    public Element writeFormEl(Element parentEl, JSONObject jsProperties) throws DesignCompilationException {
        Element el = parentEl.addElement("screen");
        el.addAttribute("id", "resolutionForm");
        for (String key : new String[]{"commentRequired", "attachmentsVisible", "signatureRequired"}) {
            if (jsProperties.has(key))
                addFormParam(el, key, Boolean.toString(jsProperties.optBoolean(key)));
        }
        return el;
    }
}
