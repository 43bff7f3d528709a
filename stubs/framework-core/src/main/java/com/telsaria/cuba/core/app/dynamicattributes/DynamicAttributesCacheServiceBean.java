/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.dynamicattributes;

import org.springframework.stereotype.Service;

/**
 * {@link DynamicAttributesCacheService}: the manager of dynamic attributes here reads categories and attributes
 * from the database on every call, so there is no copy to read again.
 */
@Service(DynamicAttributesCacheService.NAME)
public class DynamicAttributesCacheServiceBean implements DynamicAttributesCacheService {

    @Override
    public void loadCache() {
    }
}
