/*
 * Configures a workflow design node that binds to the SignalProcessActivity class and needs a
 * signal name: init reads signalName from the node's design values and rejects the node when it is
 * blank, and writeJpdlXml then emits that name as a string property on the element the parent
 * class builds.
 */
package com.telsaria.thesis.core.app.workflow.remoting;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class SignalProcessModule extends Module {

    private String signalName;

    public SignalProcessModule() {
        super();
        activityClassName = "com.telsaria.thesis.core.activity.doc.SignalProcessActivity";
    }

    @Override
    public void init(Context context) throws DesignCompilationException {
        super.init(context);
        signalName = jsValue.optString("signalName");

        // isBlank treats null, empty and whitespace-only values alike, so a name of three spaces
        // also fails compilation, with a localized message naming the node's caption.
        if(StringUtils.isBlank(signalName)) {
            String errorMessage = AppBeans.get(Messages.class).formatMessage(SignalProcessModule.class, "exception.noSignalName", caption);
            throw new DesignCompilationException(errorMessage);
        }
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        Element el = super.writeJpdlXml(parentEl);
        writeJpdlStringPropertyEl(el, "signalName", signalName);
        return el;
    }
}
