/*
 * A card browser datasource for documents that adds a Recompile hint to each load context, after
 * the superclass has prepared it, when ThesisConfig enables recompiling.
 */
package com.telsaria.thesis.web.ui;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Doc;

import java.util.Map;

public class DocDatasource<T extends Doc> extends CardBrowserDatasource<T> {

    @Override
    protected void prepareLoadContext(LoadContext<?> loadContext) {
        super.prepareLoadContext(loadContext);

        Configuration configuration = AppBeans.get(Configuration.class);
        boolean isUseRecompile = configuration.getConfig(ThesisConfig.class).getUseRecompile();
        if (isUseRecompile) {
            Map<String, Object> hints = loadContext.getHints();
            hints.put("Recompile", true);
        }
    }

}
