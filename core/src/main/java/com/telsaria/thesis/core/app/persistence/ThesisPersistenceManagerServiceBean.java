/*
 * Service method that answers whether a lookup field should be replaced by a search field by
 * delegating to the injected ThesisPersistenceManager, while the rest comes from the inherited
 * persistence manager service.
 */
package com.telsaria.thesis.core.app.persistence;

import com.telsaria.cuba.core.app.PersistenceManagerServiceBean;
import com.telsaria.thesis.core.app.ThesisPersistenceManagerService;

import javax.inject.Inject;

@SuppressWarnings("unused")
public class ThesisPersistenceManagerServiceBean extends PersistenceManagerServiceBean implements ThesisPersistenceManagerService {

    @Inject
    protected ThesisPersistenceManager persistenceManager;

    @Override
    public boolean isSubstituteLookupFieldBySearchFieldNeeded(String entityName) {
        return persistenceManager.isSubstituteLookupFieldBySearchFieldNeeded(entityName);
    }
}
