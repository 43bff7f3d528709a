/*
 * Exposes a FreeMarker method named msgWithPack that looks up a localized message from a message
 * pack named by the template. The template passes the pack, the key and a locale, in that order,
 * and the text comes back unescaped.
 */
package com.telsaria.thesis.core.notification.method;

import freemarker.ext.beans.StringModel;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component("thesis_GetMessageByPackageMethod")
public class GetMessageByPackageMethod extends AbstractTemplateMethod {

    @Override
    public String getFreemarkerName() {
        return "msgWithPack";
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Object exec(List args) throws TemplateModelException {
        checkArguments(args, 3);

        String pack = ((SimpleScalar)args.get(0)).getAsString();
        String key = ((SimpleScalar)args.get(1)).getAsString();
        // The third argument must be a bean-wrapped object; a plain string here fails the
        // StringModel cast.
        Locale locale = (Locale) ((StringModel) args.get(2)).getAdaptedObject(Locale.class);

        return messages.getMessage(pack, key, locale);
    }
}
