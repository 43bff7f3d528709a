/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client.sys;

import com.telsaria.cuba.core.app.PersistenceManagerService;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.stereotype.Component;

/** The client tiers' view of the core's persistence facts; the DBMS type is asked once and kept. */
@Component(PersistenceManagerClient.NAME)
public class PersistenceManagerClient {

    public static final String NAME = "cuba_PersistenceManagerClient";

    @Inject
    @Named(PersistenceManagerService.NAME)
    protected PersistenceManagerService service;

    protected volatile String dbmsType;

    public String getDbmsType() {
        if (dbmsType == null) {
            dbmsType = service.getDbmsType();
        }
        return dbmsType;
    }
}
