/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.io.Serializable;
import java.util.Date;

/** A lock held on an object (an entity instance by name and id): who holds it and since when. */
public class LockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String entityName;
    protected final String entityId;
    protected final String login;
    protected final Date since;

    public LockInfo(String entityName, String entityId, String login, Date since) {
        this.entityName = entityName;
        this.entityId = entityId;
        this.login = login;
        this.since = since;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getLogin() {
        return login;
    }
}
