/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.design.modules;

import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import org.dom4j.Element;

import java.util.Properties;

/** A module that gives an assignment to the holder of a card role; its outputs are the assignment's outcomes. */
public class AssignmentModule extends Module {

    protected String role;

    @Override
    public void init(Context context) throws DesignCompilationException {
        super.init(context);
        activityClassName = "com.telsaria.workflow.core.activity.Assigner";
        // the module's role(s) beside its name, as the project's modules and its XPDL import keep them
        role = jsValue.optString("role");
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        Element el = super.writeJpdlXml(parentEl);
        if (role != null && !role.isEmpty())
            writeJpdlStringPropertyEl(el, "role", role);
        return el;
    }

    /** Its caption and its outcomes' captions, under "&lt;name&gt;.&lt;outcome&gt;" (as the process's actions read them). */
    @Override
    public void writeMessages(Properties properties, String lang) {
        super.writeMessages(properties, lang);
        for (Transition transition : transitions)
            properties.setProperty(name + "." + WfUtils.encodeKey(transition.srcTerminal), transition.srcTerminal);
    }
}
