package com.telsaria.thesis.core.notification.method;

import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.FormatTools;

import freemarker.ext.beans.StringModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Method for using in notification templates at <tt>getAppealToTheUser</tt> token<br/>
 * with two arguments:
 * <ol>
 *   <li>user
 *   </li>
 *   <li>
 *       locale
 *   </li>
 * </ol>
 * Use in freemarker syntax: <code>getAppealToTheUser(task.assignedTo, locale)</code>
 * Returns the appeal to the passed user formatted for the passed locale.
 */
@Component("thesis_GetAppealToTheUserMethod")
public class GetAppealToTheUserMethod extends AbstractTemplateMethod {
    @Inject
    protected ExtendedEntities extendedEntities;

    @Inject
    protected FormatTools formatTools;

    @Override
    public String getFreemarkerName() {
        return "getAppealToTheUser";
    }

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        checkArguments(arguments, 2);

        User user = (User) ((StringModel) arguments.get(0)).getAdaptedObject(
                    extendedEntities.getEffectiveClass(User.class));

        Locale locale = (Locale) ((StringModel) arguments.get(1)).getAdaptedObject(Locale.class);

        return formatTools.formatAppeal(user, locale);
    }
}
