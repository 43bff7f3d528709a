/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.design;

import com.telsaria.workflow.core.exception.DesignCompilationException;
import org.dom4j.Element;
import org.json.JSONObject;

/** Builds the form element of one kind of transition form from the form's JSON properties. */
public abstract class FormBuilder {

    protected com.telsaria.workflow.core.entity.Design design;

    public void setDesign(com.telsaria.workflow.core.entity.Design design) {
        this.design = design;
    }

    /** The text of the design's script of that name, or null. */
    protected String getContentOfScript(String scriptName) {
        if (design == null || design.getScripts() == null)
            return null;
        for (com.telsaria.workflow.core.entity.DesignScript script : design.getScripts()) {
            if (scriptName != null && scriptName.equals(script.getName()))
                return script.getContent();
        }
        return null;
    }

    public abstract Element writeFormEl(Element parentEl, JSONObject jsProperties) throws DesignCompilationException;

    protected void addFormParam(Element formEl, String name, String value) {
        Element paramEl = formEl.addElement("param");
        paramEl.addAttribute("name", name);
        paramEl.addAttribute("value", value);
    }
}
