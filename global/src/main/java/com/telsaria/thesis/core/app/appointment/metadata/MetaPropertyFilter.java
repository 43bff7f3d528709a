/*
 * Predicate on a property; returning false drops it from the built tree.
 */
package com.telsaria.thesis.core.app.appointment.metadata;

import com.telsaria.chile.core.model.MetaProperty;

public interface MetaPropertyFilter {

    boolean apply(MetaProperty metaProperty);
}
