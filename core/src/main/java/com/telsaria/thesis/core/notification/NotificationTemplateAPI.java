/*
 * Renders FreeMarker template text with a parameter map; the Runnable overload runs its callback
 * after the parameters are filled and before rendering.
 */
package com.telsaria.thesis.core.notification;

import java.util.Map;

public interface NotificationTemplateAPI {

    String NAME = "thesis_notificationTemplateAPI";

    String processTemplate(String template, Map<String, Object> parameters);

    String processTemplate(String template, Map<String, Object> parameters, Runnable runnable);

    String processSimpleTemplate(String template, Map<String, Object> parameters);
}
