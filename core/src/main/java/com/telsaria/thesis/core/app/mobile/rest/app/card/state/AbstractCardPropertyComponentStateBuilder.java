/*
 * Base for card state builders that are chosen by entity type: a subclass names one class and
 * implements fillStates.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.state;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.app.mobile.rest.app.card.util.PropertyComponentStateHelper;

import javax.inject.Inject;

public abstract class AbstractCardPropertyComponentStateBuilder implements CardPropertyComponentStateBuilder {

    @Inject
    protected PropertyComponentStateHelper propertyComponentStateHelper;

    @Override
    public boolean isApplicableTo(MetaClass metaClass) {
        // True for that class or any subclass of it; for example, a builder for Contract accepts
        // any meta class whose Java class extends Contract.
        return getEntityClass().isAssignableFrom(metaClass.getJavaClass());
    }

    /**
     * Gets entity class for which component can be applied
     *
     * @return entity class
     */
    protected abstract Class<?> getEntityClass();
}
