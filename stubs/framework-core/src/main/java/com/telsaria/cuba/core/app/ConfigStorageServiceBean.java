/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import javax.inject.Inject;

/** {@link ConfigStorageService} over {@link ConfigStorageAPI}. */
@org.springframework.stereotype.Service(ConfigStorageService.NAME)
public class ConfigStorageServiceBean implements ConfigStorageService {

    @Inject
    protected ConfigStorageAPI configStorage;

    @Override
    public String getDbProperty(String name) {
        return configStorage.getDbProperty(name);
    }

    @Override
    public void setDbProperty(String name, String value) {
        configStorage.setDbProperty(name, value);
    }
}
