/* Stand-in for the framework (workflow core tier): the end of a process, written from the project's callers. */
package com.telsaria.workflow.core.app.design.modules;

import com.telsaria.workflow.core.app.design.Module;

import org.dom4j.Element;

/** The end of the process: a JPDL {@code end} element. */
public class EndModule extends Module {

    @Override
    public Element writeJpdlXml(Element parentEl) {
        Element el = parentEl.addElement("end");
        el.addAttribute("name", name);
        return el;
    }
}
