/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.global.Resources;
import org.springframework.stereotype.Service;

import javax.inject.Inject;

/** Hands the lookup on to {@link Resources}. */
@Service(ResourceService.NAME)
public class ResourceServiceBean implements ResourceService {

    @Inject
    protected Resources resources;

    @Override
    public String getResourceAsString(String name) {
        return resources.getResourceAsString(name);
    }
}
