/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.design;

import com.telsaria.workflow.core.exception.DesignCompilationException;
import org.dom4j.Element;
import org.json.JSONObject;

/** Writes the form elements of a transition by the form builder registered for the form's name. */
public interface FormCompiler {

    /** Writes the form into the transition element; the transition's style and the design are passed on to the builder. */
    Element writeFormEl(Element parentEl, String formName, String transitionStyle, JSONObject jsProperties,
                        com.telsaria.workflow.core.entity.Design design) throws DesignCompilationException;
}
