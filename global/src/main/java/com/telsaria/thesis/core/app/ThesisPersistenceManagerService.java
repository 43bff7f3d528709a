package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.app.PersistenceManagerService;

/**
 * This extends the platform persistence manager service with a check used when choosing UI fields.
 */
public interface ThesisPersistenceManagerService extends PersistenceManagerService {

    /**
     * Checks that for the passed entity metaclass method getSearchString is not implemented (i.e. abstract, entitySearchString is used
     * instead) and for it substituteLookupOnStringField is set to true. See ThesisFieldGroupFieldFactory for more info on
     * substituteLookupOnStringField setting
     * <p/>
     * @param metaclassName name of metaclass that needs to be checked
     * @return true if we need to replace field with popup menu field for this metaclass, otherwise false
     */
    boolean isSubstituteLookupFieldBySearchFieldNeeded(String metaclassName);
}
