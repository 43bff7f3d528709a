/* Stand-in for the framework's client tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client.sys;

import com.telsaria.cuba.core.app.ConfigStorageService;
import com.telsaria.cuba.core.config.ConfigPersister;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;

import javax.annotation.Nullable;

/**
 * A client's config values: DATABASE-sourced properties are the middleware's (ConfigStorageService), read from it at
 * each call (it keeps them), so a value another tier stored is the one read; the others are the application's
 * properties.
 */
@org.springframework.stereotype.Component("cuba_ConfigPersister")
public class ClientConfigPersister implements ConfigPersister {

    @Nullable
    @Override
    public String getProperty(SourceType sourceType, String name) {
        if (sourceType != SourceType.DATABASE) {
            return null;
        }
        return storage().getDbProperty(name);
    }

    @Override
    public void setProperty(SourceType sourceType, String name, @Nullable String value) {
        if (sourceType == SourceType.DATABASE) {
            storage().setDbProperty(name, value);
        } else {
            AppContext.setProperty(name, value);
        }
    }

    protected ConfigStorageService storage() {
        return AppBeans.get(ConfigStorageService.NAME);
    }
}
