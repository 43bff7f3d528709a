/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import java.util.Date;

/** An entity that is marked deleted instead of being removed. */
public interface SoftDelete {
    Boolean isDeleted();

    Date getDeleteTs();

    String getDeletedBy();

    void setDeleteTs(Date deleteTs);

    void setDeletedBy(String deletedBy);
}
