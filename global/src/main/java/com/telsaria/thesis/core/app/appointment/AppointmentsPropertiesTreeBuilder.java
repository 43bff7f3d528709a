/*
 * Declares a bean, registered under NAME, that builds a tree of property paths for a metaclass.
 */
package com.telsaria.thesis.core.app.appointment;

import com.telsaria.bali.datastruct.Tree;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;

public interface AppointmentsPropertiesTreeBuilder {
    String NAME = "am_PropertiesTreeBuilder";

    Tree<MetaPropertyPath> build(MetaClass metaclass);
}
