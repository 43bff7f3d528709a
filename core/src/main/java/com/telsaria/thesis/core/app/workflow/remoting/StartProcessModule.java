/*
 * Configures a design node bound to StartProcessActivity that carries a process code: init takes
 * procCode from the design values and fails compilation when it is blank, and writeJpdlXml adds
 * the code as a string property on the element the parent class builds.
 */
package com.telsaria.thesis.core.app.workflow.remoting;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class StartProcessModule extends Module {
    private String procCode;

    public StartProcessModule() {
        super();
        activityClassName = "com.telsaria.thesis.core.activity.doc.StartProcessActivity";
    }

    @Override
    public void init(Context context) throws DesignCompilationException {
        super.init(context);
        procCode = jsValue.optString("procCode");

        // A missing, empty or whitespace-only code stops compilation here, so once init has
        // succeeded writeJpdlXml never writes a blank procCode.
        if(StringUtils.isBlank(procCode)) {
            String errorMessage = AppBeans.get(Messages.class).formatMessage(SignalProcessModule.class, "exception.noProcCode", caption);
            throw new DesignCompilationException(errorMessage);
        }
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        Element el = super.writeJpdlXml(parentEl);
        writeJpdlStringPropertyEl(el, "procCode", procCode);
        return el;
    }
}
