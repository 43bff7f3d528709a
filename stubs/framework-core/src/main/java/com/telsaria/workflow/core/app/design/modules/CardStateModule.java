/* Stand-in for the framework (workflow core tier): a state of the card, written from the project's callers. */
package com.telsaria.workflow.core.app.design.modules;

import com.telsaria.workflow.core.app.design.Module;

import org.dom4j.Element;

/**
 * A state the card passes through (the XPDL import's start and finish states): a JPDL {@code decision} of the
 * module's name that leaves by its one output ("out").
 */
public class CardStateModule extends Module {

    @Override
    protected Element writeJpdlMainEl(Element parentEl) {
        Element el = parentEl.addElement("decision");
        el.addAttribute("name", name);
        return el;
    }
}
