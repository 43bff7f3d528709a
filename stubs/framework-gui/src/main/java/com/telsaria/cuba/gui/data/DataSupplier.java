/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.DataManager;

/** The data access of datasources: the data manager, plus new instances. */
public interface DataSupplier extends DataManager {

    String NAME = "cuba_DataSupplier";

    <T extends Entity> T newInstance(MetaClass metaClass);
}
