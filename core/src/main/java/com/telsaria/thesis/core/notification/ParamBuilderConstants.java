/*
 * Map keys shared by the parameter builder, NotificationTemplateBean and the TemplateBuilder macro
 * arguments, such as localeParam.
 */
package com.telsaria.thesis.core.notification;

public class ParamBuilderConstants {

    public static final String LOCALE = "localeParam";
    public static final String NOTIFICATION_TYPE = "notificationType";
    public static final String CARD_DESCRIPTION = "cardDescription";
    public static final String CARD_LINK_PARAM = "cardLinkParam";
    public static final String EXCLUDE_CARD_TYPE_FROM_LINK = "excludeCardTypeFromLinkFlag";
}
