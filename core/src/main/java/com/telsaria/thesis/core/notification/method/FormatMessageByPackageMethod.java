package com.telsaria.thesis.core.notification.method;

import freemarker.ext.beans.StringModel;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * Method for using in notification templates at <tt>formatMsgByPack</tt> token<br/>
 * with next arguments:
 * <ol>
 *   <li>
 *       package
 *   </li>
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
 * Use in freemarker syntax: <code>formatMsgByPack(package, key, locale, argValue)</code>
 *                        or <code>formatMsgByPack(package, key, locale, argValue..., argValue_N)</code>
 * Allow correct text formatting accordingly at passed locale
 */
@Component("thesis_FormatMessageByPackageMethod")
public class FormatMessageByPackageMethod extends AbstractTemplateMethod {
    @Override
    public String getFreemarkerName() {
        return "formatMsgByPack";
    }

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        String pack = ((SimpleScalar)arguments.get(0)).getAsString();
        String key = ((SimpleScalar)arguments.get(1)).getAsString();
        Locale locale = (Locale) ((StringModel) arguments.get(2)).getAdaptedObject(Locale.class);


        Object[] params = new Object[arguments.size() - 3];
        for (int i = 0; i < params.length; i++) {
            String param = ((SimpleScalar)arguments.get(i + 3)).getAsString();
            params[i] = param;
        }

        return messages.formatMessage(pack, key, locale, params);
    }
}
