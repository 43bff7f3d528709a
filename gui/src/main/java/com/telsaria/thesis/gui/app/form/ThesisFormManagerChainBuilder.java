/*
 * Changes form manager chain building so that an "invoke" element whose module attribute resolves
 * to the middleware script module gets no form manager, and null is returned for it. Other
 * elements, and invoke elements naming any other module, are built by the parent builder.
 */
package com.telsaria.thesis.gui.app.form;

import com.telsaria.thesis.core.enums.ProcessScriptModule;
import com.telsaria.workflow.gui.app.form.FormManagerChainBuilder;
import com.telsaria.workflow.gui.base.action.FormManager;
import com.telsaria.workflow.gui.base.action.FormManagerChain;

import org.dom4j.Element;

public class ThesisFormManagerChainBuilder extends FormManagerChainBuilder {

    @Override
    protected FormManager createFormManager(Element elem, String activity, String transition, FormManagerChain managerChain, boolean dependent) {
        final String elemName = elem.getName();
        if("invoke".equals(elemName)) {
            final String module = elem.attributeValue("module");

            // Calling equals on the constant gives false rather than an exception if fromId yields
            // null.
            if (ProcessScriptModule.MIDDLEWARE.equals(ProcessScriptModule.fromId(module)))
                return null;
        }
        return super.createFormManager(elem, activity, transition, managerChain, dependent);
    }

}
