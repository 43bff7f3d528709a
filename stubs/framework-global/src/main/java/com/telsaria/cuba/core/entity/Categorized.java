/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

/** An entity whose dynamic attributes come from its category. */
public interface Categorized {

    Category getCategory();

    void setCategory(Category category);
}
