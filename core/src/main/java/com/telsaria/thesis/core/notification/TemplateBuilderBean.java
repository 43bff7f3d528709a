/*
 * Chooses a default acquaintance-notification template from the notification type stored in a
 * Groovy Binding and builds it with TemplateBuilder. Each supported type gets a fixed order of
 * macro rows, always opening with the USER_NAME and MAIN_MSG rows and ending with FOOTER.
 */
package com.telsaria.thesis.core.notification;

import groovy.lang.Binding;

import javax.annotation.ManagedBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Предназначен для построения шаблонов оповещения по умолчанию
 */
@ManagedBean(TemplateBuilderBean.NAME)
public class TemplateBuilderBean {

    public static final String NAME = "thesis_templateBuilderBean";

    protected static Log log = LogFactory.getLog(TemplateBuilderBean.class);

    public String getAcquaintanceTemplate(Binding binding) {
        // Binding.getVariable throws MissingPropertyException when notificationType is absent, and
        // a null value makes the switch throw NullPointerException.
        NotificationScriptType notificationScriptType = ((NotificationScriptType)binding.getVariable(ParamBuilderConstants.NOTIFICATION_TYPE));
        String res;
        switch (notificationScriptType) {
            case ASSIGNMENT:
                res = TemplateBuilder.create().add(TemplateBuilder.USER_NAME).add(TemplateBuilder.MAIN_MSG).add(TemplateBuilder.FINISH_BEFORE_DATE).add(TemplateBuilder.CONTRACTOR).add(TemplateBuilder.THEME).add(TemplateBuilder.CARD_CONTENT).add(TemplateBuilder.SENDER_COMMENT).add(TemplateBuilder.PARTICIPANTS).add(TemplateBuilder.FOOTER).build();
                break;
            case CHANGES:
                res = TemplateBuilder.create().add(TemplateBuilder.USER_NAME).add(TemplateBuilder.MAIN_MSG).add(TemplateBuilder.CONTRACTOR).add(TemplateBuilder.THEME).add(TemplateBuilder.CARD_CONTENT).add(TemplateBuilder.CHANGES).add(TemplateBuilder.PARTICIPANTS).add(TemplateBuilder.FOOTER).build();
                break;
            case OBSERVE:
                res = TemplateBuilder.create().add(TemplateBuilder.USER_NAME).add(TemplateBuilder.MAIN_MSG).add(TemplateBuilder.CONTRACTOR).add(TemplateBuilder.THEME).add(TemplateBuilder.SENDER_COMMENT).add(TemplateBuilder.PARTICIPANTS).add(TemplateBuilder.FOOTER).build();
                break;
            // Both overdue kinds share one layout, which shows the overdue date instead of the due
            // date and leaves out the sender comment.
            case OVERDUE_ASSIGNMENT:
            case OVERDUE:
                res = TemplateBuilder.create().add(TemplateBuilder.USER_NAME).add(TemplateBuilder.MAIN_MSG).add(TemplateBuilder.OVERDUE_FINISH_DATE).add(TemplateBuilder.CONTRACTOR).add(TemplateBuilder.THEME).add(TemplateBuilder.CARD_CONTENT).add(TemplateBuilder.PARTICIPANTS).add(TemplateBuilder.FOOTER).build();
                break;
            // REASSIGN, PARTICIPANTS_CHANGED, REMINDER, WARNING, CARD_COMMENT and OTHER have no
            // default layout here and end in this exception.
            default:
                throw new IllegalStateException(String.format("NotificationScriptType param '%s' is unsupported", notificationScriptType));
        }
        return res;
    }
}
