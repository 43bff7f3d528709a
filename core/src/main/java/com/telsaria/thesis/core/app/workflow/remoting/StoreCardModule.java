/*
 * Configures a design node bound to StoreCardActivity that needs both a view name and a copy
 * configuration name. init checks both and reports each missing one in a single compilation error,
 * and writeJpdlXml emits both values as string properties. init has to succeed before writeJpdlXml
 * for the written values to be non-blank.
 */
package com.telsaria.thesis.core.app.workflow.remoting;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class StoreCardModule extends Module {

    private String viewName;
    private String copyConfigName;

    public StoreCardModule() {
        super();
        activityClassName = "com.telsaria.thesis.core.activity.doc.StoreCardActivity";
    }

    @Override
    public void init(Context context) throws DesignCompilationException {
        super.init(context);

        // Messages are gathered rather than thrown at once, so one failed compile reports both
        // missing fields together.
        StringBuilder errors = new StringBuilder();

        viewName = jsValue.optString("viewName");
        copyConfigName = jsValue.optString("copyConfigName");
        
        if(StringUtils.isBlank(viewName))
            errors.append(AppBeans.get(Messages.class).formatMessage(SignalProcessModule.class, "exception.noViewName", caption));

        if(StringUtils.isBlank(copyConfigName)) {
            // The separator goes in only between messages: with both fields blank the text is the
            // view-name message, then <br />, then the copy-config message; with only the second
            // blank there is no leading break.
            if (errors.length() != 0) {
                errors.append("<br />");
            }
            errors.append(AppBeans.get(Messages.class).formatMessage(SignalProcessModule.class, "exception.noCopyConfigName", caption));
        }

        if(errors.length() > 0)
            throw new DesignCompilationException(errors.toString());
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        Element el = super.writeJpdlXml(parentEl);
        writeJpdlStringPropertyEl(el, "viewName", viewName);
        writeJpdlStringPropertyEl(el, "copyConfigName", copyConfigName);
        return el;
    }
}
