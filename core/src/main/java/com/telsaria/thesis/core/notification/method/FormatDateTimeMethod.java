package com.telsaria.thesis.core.notification.method;

import com.telsaria.thesis.core.app.FormatTools;

import freemarker.ext.beans.StringModel;
import freemarker.template.SimpleDate;
import freemarker.template.TemplateModelException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Method for using in notification templates at <tt>formatDateTime</tt> token<br/>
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
 * Use in freemarker syntax: <code>formatDateTime(date, locale)</code>
 *
 * Allow correct datetime formatting accordingly at passed locale.
 * If the time part is midnight, only the date is formatted.
 */
@Component("thesis_FormatDateTimeMethod")
public class FormatDateTimeMethod extends AbstractTemplateMethod {
    @Inject
    protected FormatTools formatTools;

    @Override
    public String getFreemarkerName() {
        return "formatDateTime";
    }

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        checkArguments(arguments, 2);

        Date date = ((SimpleDate) arguments.get(0)).getAsDate();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        boolean timeSet = c.get(Calendar.HOUR_OF_DAY) != 0 || c.get(Calendar.MINUTE) != 0;

        Locale locale = (Locale) ((StringModel) arguments.get(1)).getAdaptedObject(Locale.class);

        return timeSet ? formatTools.formatDateTime(date, locale) : formatTools.formatDate(date, locale);
    }
}
