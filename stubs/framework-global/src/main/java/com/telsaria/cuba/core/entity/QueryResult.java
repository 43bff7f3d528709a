/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import java.util.UUID;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An id a search found, kept under a key of the user session (rows written by SQL; the filters' queries join them:
 * {@code sys$QueryResult}).
 */
@Entity(name = "sys$QueryResult")
@Table(name = "SYS_QUERY_RESULT")
public class QueryResult extends BaseGenericIdEntity<Long> implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    protected Long id;

    @Column(name = "SESSION_ID")
    protected UUID sessionId;

    @Column(name = "QUERY_KEY")
    protected Integer queryKey;

    @Column(name = "ENTITY_ID")
    protected UUID entityId;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "id": return id;
            case "sessionId": return sessionId;
            case "queryKey": return queryKey;
            case "entityId": return entityId;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "id": id = (Long) value; return;
            case "sessionId": sessionId = (UUID) value; return;
            case "queryKey": queryKey = (Integer) value; return;
            case "entityId": entityId = (UUID) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
