/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.config.ConfigPersister;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.sys.AppContext;

import javax.annotation.Nullable;
import javax.inject.Inject;

/** The core's config values: DATABASE-sourced properties in sys$Config, the others in the application's properties. */
@org.springframework.stereotype.Component("cuba_ConfigPersister")
public class DbConfigPersister implements ConfigPersister {

    @Inject
    protected ConfigStorageAPI configStorage;

    @Nullable
    @Override
    public String getProperty(SourceType sourceType, String name) {
        return sourceType == SourceType.DATABASE ? configStorage.getDbProperty(name) : null;
    }

    @Override
    public void setProperty(SourceType sourceType, String name, @Nullable String value) {
        if (sourceType == SourceType.DATABASE) {
            configStorage.setDbProperty(name, value);
        } else {
            AppContext.setProperty(name, value);
        }
    }
}
