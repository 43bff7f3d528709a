/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.design.modules;

import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import org.dom4j.Element;

/** The start of the process: a JPDL {@code start} element with the module's transitions. */
public class StartModule extends Module {

    @Override
    protected Element writeJpdlMainEl(Element parentEl) {
        Element el = parentEl.addElement("start");
        el.addAttribute("name", name);
        return el;
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        Element el = writeJpdlMainEl(parentEl);
        writeJpdlTransitions(el);
        return el;
    }
}
