/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

import com.telsaria.cuba.core.entity.Entity;

/** A screen that edits one entity instance. */
public interface EditorScreen<T extends Entity> {

    T getEditedEntity();

    void setEntityToEdit(T entity);
}
