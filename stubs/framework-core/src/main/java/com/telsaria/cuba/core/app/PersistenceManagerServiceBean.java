/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import org.springframework.stereotype.Service;

import javax.inject.Inject;

/** {@link PersistenceManagerService} by the {@link PersistenceManager}'s entity statistics. */
@Service(PersistenceManagerService.NAME)
public class PersistenceManagerServiceBean implements PersistenceManagerService {

    @Inject
    protected PersistenceManager persistenceManager;

    @Override
    public boolean useLazyCollection(String entityName) {
        return persistenceManager.useLazyCollection(entityName);
    }

    @Override
    public boolean useLookupScreen(String entityName) {
        return persistenceManager.useLookupScreen(entityName);
    }

    @Override
    public int getFetchUI(String entityName) {
        return persistenceManager.getFetchUI(entityName);
    }

    @Override
    public int getMaxFetchUI(String entityName) {
        return persistenceManager.getMaxFetchUI(entityName);
    }

    @Override
    public String getDbmsType() {
        return persistenceManager.getDbmsType();
    }
}
