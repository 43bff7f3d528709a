package com.telsaria.thesis.core.notification.method;

import com.telsaria.thesis.core.app.FormatTools;

import freemarker.ext.beans.StringModel;
import freemarker.template.SimpleDate;
import freemarker.template.TemplateModelException;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Method for using in notification templates at <tt>formatDate</tt> token<br/>
 * with two arguments:
 * <ol>
 *   <li>
 *       date
 *   </li>
 *   <li>
 *       locale
 *   </li>
 * </ol>
 *
 * Use in freemarker syntax: <code>formatDate(date, locale)</code>
 *
 * Allow correct date formatting accordingly at passed locale
 */
@Component("thesis_FormatDateMethod")
public class FormatDateMethod extends AbstractTemplateMethod {
    @Inject
    protected FormatTools formatTools;

    @Override
    public String getFreemarkerName() {
        return "formatDate";
    }

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        checkArguments(arguments, 2);

        Date date = ((SimpleDate) arguments.get(0)).getAsDate();
        Locale locale = (Locale) ((StringModel) arguments.get(1)).getAdaptedObject(Locale.class);

        return formatTools.formatDate(date, locale);
    }
}
