/*
 * Writes an "invoke" form element: a module attribute, a "scriptId" param naming the script, and
 * the script's text embedded as CDATA.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.thesis.core.enums.ProcessScriptModule;
import com.telsaria.workflow.core.app.design.forms.InvokeFormBuilder;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.json.JSONObject;

public class ThesisInvokeFormBuilder extends InvokeFormBuilder {

    public Element writeFormEl(Element parentEl, JSONObject jsProperties) throws DesignCompilationException {
        String scriptName = jsProperties.optString("script");
        String module = jsProperties.optString("module");
        // optString yields "" when "module" is missing, so a missing or blank module falls back to
        // the GUI module id. A missing "script" likewise gives an empty script name.
        if (StringUtils.isBlank(module))
            module = ProcessScriptModule.GUI.getId();

        Element el = parentEl.addElement("invoke");
        el.addAttribute("module", module);

        Element idParamEl = el.addElement("param");
        idParamEl.addAttribute("name", "scriptId");
        idParamEl.addAttribute("value", scriptName);

        String content = getContentOfScript(scriptName);
        Element scriptEl = el.addElement("script");
        scriptEl.addCDATA(content);

        return el;
    }
}
