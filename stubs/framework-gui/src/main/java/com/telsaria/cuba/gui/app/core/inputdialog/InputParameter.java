/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.core.inputdialog;

import com.telsaria.cuba.core.entity.Entity;

/** A value the input dialog asks for: its id, caption and, for an entity value, the entity class. */
public class InputParameter {

    protected final String id;
    protected Class<? extends Entity> entityClass;

    public InputParameter(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
