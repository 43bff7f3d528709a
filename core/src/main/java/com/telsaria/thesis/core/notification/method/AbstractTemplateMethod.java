/*
 * Base for FreeMarker template methods. Each subclass supplies the name that templates call it by
 * and implements exec. It gets injected messages, a user session source, a logger, an
 * argument-count check and a helper that wraps text in a bold span.
 */
package com.telsaria.thesis.core.notification.method;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractTemplateMethod implements TemplateMethodModelEx {
    @Inject
    protected Messages messages;

    @Inject
    protected UserSessionSource userSessionSource;

    protected Log log = LogFactory.getLog(getClass());

    public abstract String getFreemarkerName();

    /**
     * Throws for a null or empty list and for any size other than count. For example, a method
     * expecting two arguments rejects three.
     */
    protected void checkArguments(List arguments, int count) throws TemplateModelException {
        if (CollectionUtils.isEmpty(arguments) || arguments.size() != count) {
            throw new TemplateModelException("Method '" + getClass().getName() + "' has wrong number of arguments");
        }
    }

    /**
     * The text is inserted as given. Callers escape any user data before passing it in or after
     * the span.
     */
    protected String wrapWithBoldFont(String text) {
        return "<span style=\"font-weight:bold\">" + text + "</span>";
    }
}
