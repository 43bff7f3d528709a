/*
 * Builds a deep link that opens an entity's edit screen in the web application. It then hands this
 * link, together with the base web-app URL, to UrlService and returns that service's result.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.web.gui.components.ShowLinkAction;
import com.telsaria.thesis.core.app.UrlService;

public class CardLinkHandler implements ShowLinkAction.Handler {

    protected Configuration configuration = AppBeans.get(Configuration.NAME);
    protected UrlService urlService = AppBeans.get("docflow_UrlService");

    @Override
    public String makeLink(Entity entity) {
        GlobalConfig globalConfig = configuration.getConfig(GlobalConfig.class);
        StringBuilder link = new StringBuilder(globalConfig.getWebAppUrl());

        String itemName = entity.getMetaClass().getName();
        // With meta class "df$Doc" and an id, this gives
        // "<webAppUrl>/open?screen=df$Doc.edit&item=df$Doc-<id>&params=item:df$Doc-<id>".
        link.append("/open?screen=").append(itemName).append(".edit&item=").append(itemName).
                append("-").append(entity.getId()).
                append("&params=item:").append(itemName).append("-").append(entity.getId());
        // Callers receive what the service returns, not the raw link built above.
        return urlService.generateUrlByNumerator(globalConfig.getWebAppUrl(),link.toString());
    }
}
