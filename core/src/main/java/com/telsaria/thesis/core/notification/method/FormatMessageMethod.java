package com.telsaria.thesis.core.notification.method;

import com.telsaria.cuba.core.global.AppBeans;

import freemarker.ext.beans.StringModel;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * Method for using in notification templates at <tt>formatMsg</tt> token<br/>
 * with next arguments:
 * <ol>
 *   <li>
 *       key
 *   </li>
 *   <li>
 *       locale
 *   </li>
 *   <li>
 *       values
 *   </li>
 * </ol>
 *
 * Use in freemarker syntax: <code>formatMsg(key, locale, argValue)</code>
 *                        or <code>formatMsg(key, locale, argValue..., argValue_N)</code>
 * Allow correct text formatting accordingly at passed locale
 */
@Component("thesis_FormatMessageMethod")
public class FormatMessageMethod extends AbstractTemplateMethod {
    @Override
    public String getFreemarkerName() {
        return "formatMsg";
    }

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        String key = ((SimpleScalar)arguments.get(0)).getAsString();
        Locale locale = (Locale) ((StringModel) arguments.get(1)).getAdaptedObject(Locale.class);


        Object[] params = new Object[arguments.size() - 2];
        for (int i = 0; i < params.length; i++) {
            String param = ((SimpleScalar)arguments.get(i + 2)).getAsString();
            params[i] = param;
        }

        Class ntb = AppBeans.get("thesis_notificationTemplateAPI").getClass();
        return messages.formatMessage(ntb, key, locale, params);
    }
}
