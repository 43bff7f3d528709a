/*
 * Exposes a FreeMarker method named msg that looks up a localized message by key and locale.
 * Unlike msgWithPack, the pack is not passed in but is taken from a bean's class.
 */
package com.telsaria.thesis.core.notification.method;

import com.telsaria.cuba.core.global.AppBeans;

import freemarker.ext.beans.StringModel;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component("thesis_GetMessageMethod")
public class GetMessageMethod extends AbstractTemplateMethod {

    @Override
    public String getFreemarkerName() {
        return "msg";
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Object exec(List args) throws TemplateModelException {
        checkArguments(args, 2);

        // The key must arrive as a scalar string model, otherwise this cast throws
        // ClassCastException before any lookup.
        String key = ((SimpleScalar)args.get(0)).getAsString();
        Locale locale = (Locale) ((StringModel) args.get(1)).getAdaptedObject(Locale.class);

        // messages are resolved from the package of the notification template bean's class
        return messages.getMessage(AppBeans.get("thesis_notificationTemplateAPI").getClass(), key, locale);
    }
}
