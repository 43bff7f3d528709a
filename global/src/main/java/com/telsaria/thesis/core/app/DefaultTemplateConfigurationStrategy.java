/*
 * Strategy supplying a default template's user-setting id, its template query string and its
 * entity, which may be null.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.workflow.core.entity.Card;

import javax.annotation.Nullable;

public interface DefaultTemplateConfigurationStrategy {
    String getTemplateUserSettingId();

    String getTemplatesQuery();

    @Nullable
    <T extends Card> T loadTemplateEntity();
}
