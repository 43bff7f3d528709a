/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import java.util.Date;

/** An entity that keeps when and by whom it was created. */
public interface Creatable {
    Date getCreateTs();

    void setCreateTs(Date date);

    String getCreatedBy();

    void setCreatedBy(String createdBy);
}
